// Stand-in for the client's input constants (Minecraft 1.21.1, Mojang names): a key of the keyboard or a button of
// the mouse, as key bindings name them. Not Minecraft's code.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    /** The keyboard key with this GLFW key code. */
    public static Key getKey(int keyCode, int scanCode) {
        // The scan code is ignored; Minecraft uses it, as a SCANCODE key, when keyCode is -1.
        return Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** A key or mouse button; two are equal when they are the same input. */
    public record Key(Type type, int value) {
    }
}
