/*
 * Runs two Iron's Spellbooks loom checks in the "ans_loom" batch on the "platform" template. The
 * first covers the native book binding and the second covers school binding. Each is skipped when
 * irons_spellbooks is not loaded, and IronsLoomFixtures does all the setup and assertions.
 */
package com.selradex.arsnspells.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Iron's Loom, the native book binding and school binding, driven under Iron's Spellbooks.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class SchoolInscriptionNativeGameTests {
    @GameTest(template = "platform", batch = "ans_loom")
    public static void nativeBookBindingRestoresOriginalSpellsNameAndCapacity(GameTestHelper helper) {
        // Without Iron's Spellbooks there is no native book to bind, so the gate handles the test
        // and the method returns.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        IronsLoomFixtures.assertNativeBookRoundTrip(helper);
    }

    @GameTest(template = "platform", batch = "ans_loom")
    public static void nativeSchoolResolvesRealAttributesWithoutNamespaceAlias(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Resolves the native school's real attributes directly, without any namespace alias.
        IronsLoomFixtures.assertNativeSchoolBinding(helper);
    }
}
