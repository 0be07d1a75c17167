// Stand-in for Minecraft's EditBox: a text value and a cursor.
package net.minecraft.client.gui.components;

public final class EditBox {
    private String value = "";
    private int cursor;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCursorPosition(int position) {
        cursor = position;
    }
}
