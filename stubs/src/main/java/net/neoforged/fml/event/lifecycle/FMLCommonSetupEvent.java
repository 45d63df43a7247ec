// Stand-in for FML's FMLCommonSetupEvent (NeoForge 1.21.1): posted on each mod bus once registration
// and configs are done, on client and server alike. Not NeoForge's code.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
