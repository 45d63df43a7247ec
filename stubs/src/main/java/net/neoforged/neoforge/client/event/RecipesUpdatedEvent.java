// Stand-in for NeoForge's client event posted when the server has sent its recipes.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RecipesUpdatedEvent extends Event {
}
