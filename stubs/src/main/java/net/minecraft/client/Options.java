// Stand-in for the client's settings: those this mod reads or sets, with the game's defaults. They are not saved.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    private static final int MOUSE_BUTTON_RIGHT = 1;
    private static final int KEY_E = 69;

    /** Whether the game pauses when its window loses focus. */
    public boolean pauseOnLostFocus = true;
    /** Use an item or a block: the right mouse button. */
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, MOUSE_BUTTON_RIGHT,
            "key.categories.gameplay");
    /** Open or close the inventory: the E key. */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, KEY_E,
            "key.categories.inventory");
    /** The GUI scale; 0 picks the largest that fits the window. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<NarratorStatus> narrator = new OptionInstance<>(NarratorStatus.OFF);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<NarratorStatus> narrator() {
        return narrator;
    }
}
