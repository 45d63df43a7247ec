package com.selradex.arsnspells.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Iron's Loom, the native book binding and school binding, driven under Iron's Spellbooks.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class SchoolInscriptionNativeGameTests {
    /**
     * Both tests run in the ans_loom batch, pass silently without irons_spellbooks, and leave
     * every check to IronsLoomFixtures.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_loom")
    public static void nativeBookBindingRestoresOriginalSpellsNameAndCapacity(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        IronsLoomFixtures.assertNativeBookRoundTrip(helper);
    }

    /**
     * Same gate and batch as above; only the fixture assertion differs.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_loom")
    public static void nativeSchoolResolvesRealAttributesWithoutNamespaceAlias(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        IronsLoomFixtures.assertNativeSchoolBinding(helper);
    }
}
