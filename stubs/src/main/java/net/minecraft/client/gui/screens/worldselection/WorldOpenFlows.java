// Stand-in for the client's opening of a saved world. The stand-in client has no level storage to load a save
// from (the host starts its own world), so a world cannot be opened and the fallback runs.
package net.minecraft.client.gui.screens.worldselection;

public class WorldOpenFlows {
    public void openWorld(String levelId, Runnable onFail) {
        onFail.run();
    }
}
