// Stand-in for Iron's Spells' SchoolType: a school of magic with its id, targeting colour, display name and the
// spell-power attribute its spells scale with. A stand-in written from this mod's call sites; not Iron's Spells'
// code.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.joml.Vector3f;

/**
 * Unlike Iron's Spells, no resistance attribute, focus tag, cast sound or damage type is kept.
 */
public class SchoolType {
    private final ResourceLocation id;
    private final Vector3f targetingColor;
    private final Holder<Attribute> powerAttribute;

    public SchoolType(ResourceLocation id, Vector3f targetingColor, Holder<Attribute> powerAttribute) {
        this.id = id;
        this.targetingColor = targetingColor;
        this.powerAttribute = powerAttribute;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Vector3f getTargetingColor() {
        return targetingColor;
    }

    public Component getDisplayName() {
        return Component.translatable("school." + id.getNamespace() + "." + id.getPath());
    }

    public Holder<Attribute> getPowerAttribute() {
        return powerAttribute;
    }
}
