package com.selradex.arsnspells.spell;

import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.compat.IronsSchoolAttributes;
import com.selradex.arsnspells.util.SchoolKeys;
import com.selradex.arsnspells.util.SpellAnalysis;
import com.selradex.arsnspells.util.SpellSchoolId;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Player-facing names for spell schools and for the school decision about a spell.
 *
 * <p>The {@code icon.ars_n_spells.school.*} keys provide names for the built-ins and are reused.
 * Anything else falls back to the registered display name, then to the raw id.
 */
public final class SpellSchoolNames {

    private SpellSchoolNames() {}

    /**
     * The friendly name of {@code key}, or "Automatic" for the null or empty key.
     */
    public static MutableComponent name(@Nullable String key) {
        if (key == null || key.isEmpty()) {
            return Component.translatable("ars_n_spells.school.automatic");
        }
        if (IronsCompat.isLoaded()) {
            // A registered display name takes priority over the built-in translation keys.
            MutableComponent registered = IronsSchoolAttributes.displayName(key);
            if (registered != null) return registered;
        }
        SpellSchoolId builtin = SchoolKeys.builtin(key);
        // A key that maps to the generic built-in falls through to the raw id.
        if (!builtin.isGeneric()) {
            return Component.translatable("icon.ars_n_spells.school." + builtin.id());
        }
        return Component.literal(key);
    }

    /** A comma-separated list of the glyph-implied schools. */
    public static MutableComponent glyphSchools(SpellAnalysis.Result analysis) {
        // A null analysis is treated as having no glyph schools, which gives the "none" text.
        List<String> keys = analysis == null ? List.of() : analysis.glyphProfile().allSchoolKeys();
        if (keys.isEmpty()) return Component.translatable("ars_n_spells.school.none");
        MutableComponent joined = Component.empty();
        for (int i = 0; i < keys.size(); i++) {
            // The separator goes before every entry but the first, so three schools read "A, B,
            // C".
            if (i > 0) joined.append(", ");
            joined.append(name(keys.get(i)));
        }
        return joined;
    }

    /**
     * One complete sentence describing how a spell's school is decided: the chosen school when it is
     * honoured, or the glyph-implied schools when it is unset, malformed, uninstalled or forbidden.
     */
    public static MutableComponent describe(@Nullable String stored, SpellAnalysis.Result glyphs) {
        String key = SpellSchoolChoice.normalize(stored);
        // The empty key is handled before check so the automatic sentence can list the glyph
        // schools.
        if (key.isEmpty()) {
            return Component.translatable("ars_n_spells.school.describe.automatic", glyphSchools(glyphs));
        }
        return switch (SpellSchoolChoice.check(key)) {
            // An honoured choice names only the chosen school, and the glyph schools are left out.
            case ACCEPTED, AUTOMATIC -> Component.translatable(
                    "ars_n_spells.school.describe.explicit", name(key));
            // The rejected choice is still named next to the glyph schools that will be used in
            // its place.
            case MALFORMED, NOT_INSTALLED -> Component.translatable(
                    "ars_n_spells.school.describe.unavailable", name(key), glyphSchools(glyphs));
            case DISABLED -> Component.translatable(
                    "ars_n_spells.school.describe.disabled", name(key), glyphSchools(glyphs));
        };
    }

}
