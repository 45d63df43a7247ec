/*
 * Turns a caster's Iron's school power attributes into one multiplier for an Ars spell.
 * SpellAnalysis picks the schools, and an explicit cast school stands alone when one is set. The
 * config policy then counts either all of those schools or only the primary, and the largest
 * attribute value among them wins. Breakdown reports which schools were counted.
 */
package com.selradex.arsnspells.util;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.compat.IronsSchoolAttributes;
import com.selradex.arsnspells.config.AnsConfig;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** How strong an Ars spell is in the hands of its caster, by the caster's Iron's spell power. */
public final class SpellScalingUtil {
    private SpellScalingUtil() {
    }

    /** The schools that set the multiplier, and the multiplier. */
    public record Breakdown(List<String> schools, double multiplier) {
    }

    /**
     * The caster's spell power in the cast's school: the school the cast was given, or else the spell's
     * glyph schools, the strongest of them under multi_school_power_policy {@code max} and the primary one
     * otherwise. 1 without Iron's or without a school.
     */
    public static Breakdown getMultiplierForCaster(ServerPlayer player, Spell spell, SpellContext context) {
        List<String> schools = SpellAnalysis.analyze(spell, context).allSchoolKeys();
        // Without Iron's there are no school attributes, so the neutral 1.0 comes back, still with
        // the schools listed.
        if (!IronsCompat.isLoaded() || schools.isEmpty()) return new Breakdown(schools, 1.0D);
        // Any policy other than max counts only the primary. schools is non-empty here, so
        // subList(0, 1) always holds exactly one key.
        List<String> counted = "max".equals(AnsConfig.MULTI_SCHOOL_POWER_POLICY.get()) ? schools : schools.subList(0, 1);
        // Under max, fire power 1.2 and ice power 1.5 give 1.5. orElse is never reached, because
        // counted is non-empty.
        double multiplier = counted.stream().mapToDouble(school -> power(player, school)).max().orElse(1.0D);
        return new Breakdown(counted, multiplier);
    }

    private static double power(ServerPlayer player, String school) {
        Holder<Attribute> power = IronsSchoolAttributes.power(school);
        // A school with no power attribute counts as 1.0. Under max, that 1.0 can win over a
        // counted school whose power is below 1.
        return power == null ? 1.0D : player.getAttributeValue(power);
    }
}
