// Stand-in for the client's settings: those this mod reads or sets, with the game's defaults. They are not saved.
package net.minecraft.client;

public class Options {
    /** Whether the game pauses when its window loses focus. */
    public boolean pauseOnLostFocus = true;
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
