// Stand-in for Minecraft's AttributeModifier (1.21.1, Mojang names): one named change to an attribute; the id
// keeps modifiers apart. Not Minecraft's code.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation other) {
        return id.equals(other);
    }

    /** How a modifier joins the value: added to the base, then base-scaled, then total-scaled. */
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL;

        public int id() {
            return ordinal();
        }

    }
}
