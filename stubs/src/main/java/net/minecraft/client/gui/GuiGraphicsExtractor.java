// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing, prints each call on a 480 px wide GUI.
package net.minecraft.client.gui;

import java.util.function.Consumer;

public final class GuiGraphicsExtractor {
    private final Consumer<String> out;

    public GuiGraphicsExtractor(Consumer<String> out) {
        this.out = out;
    }

    public int guiWidth() {
        return 480;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        out.accept(String.format("fill %d,%d %d,%d #%08X", x1, y1, x2, y2, color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        out.accept(String.format("text %d,%d #%08X %s", x, y, color, text));
    }
}
