/*
 * Checks that the different school readings of one spell agree, using a spell built from Ars
 * Elemental's conjure terrain glyph. SpellAnalysis gives a namespaced primary key, a bare discount
 * school and two membership sets. SchoolResolver gives a single school and an ordered key list.
 * Each reading is checked against the primary. The test ends by checking that an explicit school
 * overrides every inferred one.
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
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * School inference on one mixed spell: the resolver primary, the discount school and the
 * multi-school report describe the same membership.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class SchoolAgreementGameTests {
    /**
     * The class only holds static test methods, so it is never instantiated.
     */
    private SchoolAgreementGameTests() {
    }

    @GameTest(m_177046_ = "platform")
    public static void arsElemental_conjureTerrain_everyConsumerReadsOnePrimary(GameTestHelper helper) {
        // The gate handles the case where Ars Elemental is not loaded, and the method returns at
        // once, because the glyph lookup below would find nothing.
        if (OptionalModGate.skipIfAbsent(helper, "ars_elemental")) {
            return;
        }
        AbstractSpellPart glyph = GlyphRegistry.getSpellPart(new ResourceLocation("ars_elemental", "glyph_conjure_terrain"));
        // This check comes first so that a missing glyph stops the test before it reaches
        // SpellAnalysis.
        helper.m_246336_(glyph != null, "ars_elemental:glyph_conjure_terrain is registered");

        // The spell pairs the Self form with this one glyph, so any school found comes from these
        // two parts.
        SpellAnalysis.Result analysis = SpellAnalysis.analyze(new Spell(MethodSelf.INSTANCE, glyph));
        // The primary is a namespaced key such as "irons_spellbooks:evocation", while
        // dominantSchool is a bare id; the builtin projection links the two.
        String primary = analysis.schoolKey();

        // the discount school must be the built-in projection of the primary key
        helper.m_246336_(SchoolKeys.builtin(primary).id().equals(analysis.dominantSchool()),
                "discounts (" + analysis.dominantSchool() + ") must read the projection of the credited primary " + primary);
        // the resolver reads the same primary
        helper.m_246336_(SchoolResolver.resolve(glyph) == analysis.school(),
                "the resolver's single school is the analysis' primary: " + SchoolResolver.resolve(glyph) + " vs " + analysis.school());
        // resolveKeys returns an ordered list, and the primary must be its first element, not just
        // one of its members.
        helper.m_246336_(primary.equals(SchoolResolver.resolveKeys(glyph).get(0)),
                "the primary is the first ordered membership");
        // the report sees both memberships
        helper.m_246336_(analysis.allSchoolKeys().contains("irons_spellbooks:evocation")
                        && analysis.allSchoolKeys().contains("irons_spellbooks:nature"),
                "multi-school aggregation still sees both memberships: " + analysis.allSchoolKeys());
        // schools() holds bare ids, while allSchoolKeys() holds namespaced keys, so both forms
        // must list evocation and nature.
        helper.m_246336_(analysis.schools().contains("evocation") && analysis.schools().contains("nature"),
                "and so does the built-in membership set: " + analysis.schools());

        // an explicit school replaces every inferred membership
        SpellAnalysis.Result explicit = analysis.withExplicitSchool("irons_spellbooks:fire");
        // For example, the explicit key "irons_spellbooks:fire" must give the primary
        // "irons_spellbooks:fire" and the discount school "fire".
        helper.m_246336_("irons_spellbooks:fire".equals(explicit.schoolKey())
                        && "fire".equals(explicit.dominantSchool()),
                "an explicit school replaces every inferred membership");
        // This line is reached only after every check above has held.
        helper.m_177412_();
    }
}
