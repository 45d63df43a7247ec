/*
 * Looks up Iron's spell schools by a string key and returns either the school's spell-power
 * attribute or a copy of its display name. Both public lookups go through one private helper,
 * which parses the key as a resource location and asks Iron's school registry for it. A key that
 * does not parse, or that names no registered school, gives null, so callers must handle null
 * rather than an exception.
 */
package com.selradex.arsnspells.compat;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** Iron's per-school data by school key. Touch only behind {@link IronsCompat#isLoaded()}. */
public final class IronsSchoolAttributes {
    private IronsSchoolAttributes() {}

    /** The spell-power attribute of the school, or null when no such school is registered. */
    @Nullable
    public static Holder<Attribute> power(String schoolKey) {
        SchoolType school = school(schoolKey);
        return school == null ? null : school.getPowerAttribute();
    }

    /** The school's registered display name, or null when no such school is registered. */
    @Nullable
    public static MutableComponent displayName(String schoolKey) {
        SchoolType school = school(schoolKey);
        // Copying gives the caller its own mutable component, so styling or appending to it leaves
        // the registered name unchanged.
        return school == null ? null : school.getDisplayName().copy();
    }

    @Nullable
    private static SchoolType school(String schoolKey) {
        // tryParse returns null for a malformed key instead of throwing, so bad input such as
        // upper-case letters ends in a null result.
        ResourceLocation id = ResourceLocation.tryParse(schoolKey);
        return id == null ? null : SchoolRegistry.getSchool(id);
    }
}
