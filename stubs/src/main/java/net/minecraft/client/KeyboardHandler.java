// Stand-in for the client's keyboard handler (Minecraft 1.21.1, Mojang names): a key pressed goes to the open
// screen, or, with none open, clicks the key bindings on that key; the system clipboard it keeps itself.
// Not Minecraft's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    /** GLFW's action of a key going down. */
    private static final int PRESS = 1;

    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event from the window: GLFW's key, scan code, action (press, release, repeat) and modifiers. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        // The window is ignored and releases are dropped here; the game checks its window and
        // tracks which keys are held.
        if (action != PRESS) {
            return;
        }
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(key, scanCode, modifiers);
        } else {
            KeyMapping.click(InputConstants.getKey(key, scanCode));
        }
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
