// Stand-in for Minecraft's PackSelectionConfig (1.21.1, Mojang names): whether a pack is always on, and where it
// goes in the pack order. Not Minecraft's code.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
