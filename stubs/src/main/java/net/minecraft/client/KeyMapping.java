// Stand-in for a key binding (Minecraft 1.21.1, Mojang names): a named action bound to a key or mouse button, which
// counts the clicks made on that input until the game takes them; its name and category are for the controls
// screen, which is not here. Not Minecraft's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyMapping {
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new ConcurrentHashMap<>();

    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.key = type.getOrCreate(keyCode);
        BY_KEY.computeIfAbsent(key, bound -> new ArrayList<>()).add(this);
    }

    /** One click of the input: each binding on it counts it, for the game to act on. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    /** Takes one counted click; false when there is none. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Whether this binding is on the keyboard key with this key code. */
    public boolean matches(int keyCode, int scanCode) {
        return key.equals(InputConstants.getKey(keyCode, scanCode));
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
