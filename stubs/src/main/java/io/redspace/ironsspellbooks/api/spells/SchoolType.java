// Stand-in for Iron's Spells' SchoolType: a school of magic with its id and targeting colour. A stand-in
// written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public class SchoolType {
    private final ResourceLocation id;
    private final Vector3f targetingColor;

    public SchoolType(ResourceLocation id, Vector3f targetingColor) {
        this.id = id;
        this.targetingColor = targetingColor;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Vector3f getTargetingColor() {
        return targetingColor;
    }
}
