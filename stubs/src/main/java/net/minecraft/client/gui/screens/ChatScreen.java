// Stand-in for Minecraft's ChatScreen: its input box; vanilla key handling is left out.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;

public class ChatScreen {
    protected EditBox input;

    public ChatScreen(EditBox input) {
        this.input = input;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }
}
