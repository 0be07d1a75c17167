/*
 * Hooks the start of ChatScreen keyPressed so that Tab completes the mod's dot commands. When the
 * input starts with ".", the text is replaced with the shortest listed command that extends it.
 * Returning true then stops vanilla Tab handling. Any other key, an input not starting with a dot,
 * or a prefix with no longer match falls through unchanged.
 */
package ru.quavaren.clientirc.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin {

    @Shadow
    protected EditBox input;

    /**
     * The trailing spaces on the friends add/remove entries leave the cursor ready for a name.
     */
    private static final String[] CLIENTIRC_COMMANDS = {
            ".irc",
            ".irc status",
            ".irc reconnect",
            ".irc reload",
            ".friends add ",
            ".friends remove ",
            ".friends list",
            ".marker remove",
            ".help",
    };

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void clientirc$tabComplete(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        if (event.key() != GLFW.GLFW_KEY_TAB) {
            return;
        }
        if (input == null) {
            return;
        }
        String value = input.getValue();
        if (value == null || !value.startsWith(".")) {
            return;
        }

        // Shortest command that extends the typed prefix
        String best = null;
        for (String candidate : CLIENTIRC_COMMANDS) {
            // Exact matches are skipped so a finished command is not completed to itself. Ties
            // keep the earlier entry because the length test is strict: ".irc" becomes ".irc
            // status", not ".irc reload", and ".f" becomes ".friends add ".
            if (candidate.startsWith(value) && !candidate.equals(value)) {
                if (best == null || candidate.length() < best.length()) {
                    best = candidate;
                }
            }
        }
        if (best != null) {
            input.setValue(best);
            input.setCursorPosition(best.length());
            // Setting a return value on this cancellable injection ends keyPressed here with true.
            cir.setReturnValue(true);
        }
    }
}
