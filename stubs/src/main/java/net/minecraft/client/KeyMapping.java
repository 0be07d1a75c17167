// Stand-in for Minecraft's KeyMapping: counts presses of a bound key until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final InputConstants.Type type;
    private final int code;
    private int clickCount;

    public enum Category { MISC }

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this.type = type;
        this.code = code;
        ALL.add(this);
    }

    /** Called by the host when a key or button is pressed. */
    public static void click(InputConstants.Type type, int code) {
        for (KeyMapping mapping : ALL) {
            if (mapping.type == type && mapping.code == code) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
