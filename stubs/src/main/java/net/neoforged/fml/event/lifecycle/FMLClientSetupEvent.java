// Stand-in for FML's FMLClientSetupEvent (NeoForge 1.21.1): posted on each mod bus after common setup, on the
// client only. Not NeoForge's code.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Work that must not run beside other mods' setup; this host sets mods up one at a time, so it runs now. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // An exception thrown by the work escapes here, instead of completing the returned future
        // exceptionally as in FML.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
