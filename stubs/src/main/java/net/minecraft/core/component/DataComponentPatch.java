// Stand-in for Minecraft's DataComponentPatch (1.21.1, Mojang names): the components a stack sets beyond its item's
// defaults. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.core.component;

import java.util.Map;

public record DataComponentPatch(Map<DataComponentType<?>, Object> changes) {
}
