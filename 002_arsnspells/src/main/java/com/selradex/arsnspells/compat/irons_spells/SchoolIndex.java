/*
 * Lists every school held by Iron's school registry as the string form of its namespaced id. The
 * list comes from Stream.toList, so callers cannot modify it.
 */
package com.selradex.arsnspells.compat.irons_spells;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;

import java.util.Collection;

/** The schools registered with Iron's Spells. Touch only behind {@code IronsCompat.isLoaded()}. */
public final class SchoolIndex {
    private SchoolIndex() {}

    /** Every registered school's id, e.g. {@code irons_spellbooks:fire}. */
    public static Collection<String> allSchools() {
        return SchoolRegistry.schools().stream().map(school -> school.getId().toString()).toList();
    }
}
