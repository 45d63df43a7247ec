/*
 * Checks that the spell-analysis helpers agree on one primary school for a glyph that belongs to
 * more than one Iron's school. It builds a one-glyph self-cast spell from the Ars Elemental
 * conjure-terrain glyph, analyzes it, and compares the analysis' primary key, its dominant school,
 * the resolver's single school and the resolver's ordered key list. It then confirms that the
 * multi-school sets still hold both memberships and that an explicit school overrides all of them.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.selradex.arsnspells.util.SchoolKeys;
import com.selradex.arsnspells.util.SchoolResolver;
import com.selradex.arsnspells.util.SpellAnalysis;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class SchoolAgreementGameTests {

    private SchoolAgreementGameTests() {
    }

    @GameTest(template = "platform")
    public static void arsElemental_conjureTerrain_everyConsumerReadsOnePrimary(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "ars_elemental")) {
            return;
        }
        // A failed assertTrue throws, so the spell below is never built from a missing glyph.
        AbstractSpellPart part = GlyphRegistry.getSpellPart(ResourceLocation.fromNamespaceAndPath("ars_elemental", "glyph_conjure_terrain"));
        helper.assertTrue(part != null, "ars_elemental:glyph_conjure_terrain is registered");

        Spell spell = new Spell(MethodSelf.INSTANCE, part);
        SpellAnalysis.Result analysis = SpellAnalysis.analyze(spell);

        // Every consumer must read one primary school.
        String primary = analysis.schoolKey();
        // The dominant school is the short form of the primary key, as in the explicit case below
        // where irons_spellbooks:fire pairs with fire.
        helper.assertTrue(SchoolKeys.builtin(primary).id().equals(analysis.dominantSchool()),
                "discounts (" + analysis.dominantSchool() + ") must read the projection of the credited primary " + primary);
        // == compares identity, so the resolver must return the very same school value the
        // analysis holds.
        helper.assertTrue(SchoolResolver.resolve(part) == analysis.school(),
                "the resolver's single school is the analysis' primary: " + SchoolResolver.resolve(part) + " vs " + analysis.school());

        // The primary is the first ordered membership.
        helper.assertTrue(primary.equals(SchoolResolver.resolveKeys(part).get(0)),
                "the primary is the first ordered membership");

        // Aggregation still sees both memberships.
        helper.assertTrue(analysis.allSchoolKeys().contains("irons_spellbooks:evocation")
                && analysis.allSchoolKeys().contains("irons_spellbooks:nature"),
                "multi-school aggregation still sees both memberships: " + analysis.allSchoolKeys());
        helper.assertTrue(analysis.schools().contains("evocation") && analysis.schools().contains("nature"),
                "and so does the built-in membership set: " + analysis.schools());

        // An explicit school replaces every inferred membership.
        SpellAnalysis.Result explicit = analysis.withExplicitSchool("irons_spellbooks:fire");
        // Both the full key and its short form must switch to fire, leaving no trace of evocation
        // or nature as primary.
        helper.assertTrue("irons_spellbooks:fire".equals(explicit.schoolKey()) && "fire".equals(explicit.dominantSchool()),
                "an explicit school replaces every inferred membership");
        helper.succeed();
    }
}
