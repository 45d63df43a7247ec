// Stand-in for FML's FMLClientSetupEvent (NeoForge 1.21.1): posted on each mod bus after common setup, on the
// client only. Not NeoForge's code.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
