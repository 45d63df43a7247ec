// Stand-in for Iron's Spells' SchoolRegistry: its schools of magic, each with its spell-power attribute, found by
// id. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class SchoolRegistry {
    private static final Map<ResourceLocation, SchoolType> SCHOOLS = new LinkedHashMap<>();

    public static final SchoolType FIRE = school("fire", 1f, 0.5f, 0f);
    public static final SchoolType ICE = school("ice", 0.6f, 0.9f, 1f);
    public static final SchoolType LIGHTNING = school("lightning", 0.6f, 0.8f, 1f);
    public static final SchoolType HOLY = school("holy", 1f, 0.9f, 0.5f);
    public static final SchoolType ENDER = school("ender", 0.7f, 0.3f, 0.9f);
    public static final SchoolType BLOOD = school("blood", 0.7f, 0f, 0f);
    public static final SchoolType EVOCATION = school("evocation", 0.9f, 0.9f, 0.7f);
    public static final SchoolType NATURE = school("nature", 0.4f, 0.8f, 0.2f);
    public static final SchoolType ELDRITCH = school("eldritch", 0.3f, 0.2f, 0.5f);

    private SchoolRegistry() {}

    /** The school registered under {@code id}, or null. */
    public static SchoolType getSchool(ResourceLocation id) {
        return SCHOOLS.get(id);
    }

    public static Collection<SchoolType> schools() {
        return SCHOOLS.values();
    }

    private static SchoolType school(String path, float r, float g, float b) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path);
        SchoolType school = new SchoolType(id, new Vector3f(r, g, b), AttributeRegistry.spellPower(path));
        SCHOOLS.put(id, school);
        return school;
    }
}
