// Stand-in for Iron's Spells' SchoolRegistry: its schools of magic. A stand-in written from this mod's call
// sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class SchoolRegistry {
    public static final SchoolType FIRE = school("fire", 1f, 0.5f, 0f);
    public static final SchoolType ICE = school("ice", 0.6f, 0.9f, 1f);
    public static final SchoolType LIGHTNING = school("lightning", 0.6f, 0.8f, 1f);
    public static final SchoolType HOLY = school("holy", 1f, 0.9f, 0.5f);
    public static final SchoolType ENDER = school("ender", 0.7f, 0.3f, 0.9f);
    public static final SchoolType EVOCATION = school("evocation", 0.9f, 0.9f, 0.7f);
    public static final SchoolType NATURE = school("nature", 0.4f, 0.8f, 0.2f);
    public static final SchoolType ELDRITCH = school("eldritch", 0.3f, 0.2f, 0.5f);

    private SchoolRegistry() {}

    private static SchoolType school(String path, float r, float g, float b) {
        return new SchoolType(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path), new Vector3f(r, g, b));
    }
}
