/*
 * Checks which pool pays for an Ars cast and an Iron's cast in each mana unification mode, and how
 * StandardQuotePolicy prices and splits a cost. cast() refills both native pools to 100, quotes
 * with the current rules and NATIVE_ONLY, then opens, reserves and commits a CastLedger attempt.
 * It measures what each pool lost. Modes change through SettingsApplyPayload, the same path the
 * settings screen uses, and the mode reached is checked each time. The legs tests skip the server
 * and call the policy directly with hand-built CostRules and given pool maxima.
 */
package com.selradex.arsnspells.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selradex.arsnspells.casting.CastLedger;
import com.selradex.arsnspells.casting.QuoteService;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.ConfigAuthority;
import com.selradex.arsnspells.config.ManaUnificationMode;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.CastAttempt;
import com.selradex.arsnspells.contract.ConversionKind;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.CostRules;
import com.selradex.arsnspells.contract.ResourceAmount;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.contract.StandardQuotePolicy;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.network.SettingsApplyPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The routing job: which pool an Ars cast and an Iron's cast draw on in each mode, and the prices. */
class ManaRoutingTest {

    @TempDir
    static Path dir;
    static ExampleServer example;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        example = ExampleServer.start(ConfigAuthority.OPERATOR_LEVEL, dir);
        player = example.player;
        // Flat prices whose two rates differ, so a converted cost shows which way it went.
        AnsConfig.CONVERSION_POLICY.set("flat_legacy");
        // With these rates an Ars cost of 10 paid from Iron's costs 10 × 2 = 20, as in
        // iss_primary. An Iron's cost of 10 paid from Ars costs 10 × 0.5 = 5, as in ars_primary.
        AnsConfig.CONVERSION_RATE_ARS_TO_IRON.set(2.0);
        AnsConfig.CONVERSION_RATE_IRON_TO_ARS.set(0.5);
    }

    /** Changes a setting as the operator's settings screen sends it. */
    private static void setting(String key, String value) {
        // Each apply gets its own random UUID, and runAllTasks runs the handler's queued work
        // before the mode is read.
        NetworkRegistry.handleFromClient(player, new SettingsApplyPayload(UUID.randomUUID(), Map.of(key, value)));
        example.server.runAllTasks();
    }

    /**
     * A native cast of {@code cost} in {@code unit}, priced and paid as the mod pays one, from full
     * pools; returns the mana each pool lost: {Ars, Iron's}.
     */
    private static double[] cast(ResourceUnit unit, int cost) {
        IManaBridge ars = BridgeManager.getNativeArsBridge();
        IManaBridge irons = BridgeManager.getNativeIronsBridge();
        // Both pools start at 100, so a pool's loss is 100 minus what remains, and the largest
        // cost here (20) fits.
        ars.setMana(player, 100.0F);
        irons.setMana(player, 100.0F);
        CostQuote quote = QuoteService.quote(player, unit, cost, QuoteService.currentRules(),
                CarrierPolicy.NATIVE_ONLY);
        CastAttempt attempt = CastLedger.open(player.getUUID(), "test", 0, quote, 0L, 20L);
        // The attempt must be reserved against the player's pools before commitAndComplete takes
        // the mana.
        CastLedger.reserve(attempt, CastLedger.forPlayer(player));
        CastLedger.commitAndComplete(attempt);
        // Losses come back as {Ars, Iron's}.
        return new double[]{100.0 - ars.getMana(player), 100.0 - irons.getMana(player)};
    }

    @Test
    void eachModeTakesAnArsAndAnIronsCastFromThePoolItNames() {
        // {Ars cast of 10: Ars lost, Iron's lost; Iron's cast of 10: Ars lost, Iron's lost}
        Map<String, double[]> expected = Map.of(
                "disabled", new double[]{10, 0, 0, 10},
                "separate", new double[]{10, 0, 0, 10},
                "ars_primary", new double[]{10, 0, 5, 0},
                "iss_primary", new double[]{0, 20, 0, 10},
                // As the first commit's ImportedGlyphPaymentGameTests.owed() charges it: Iron's alone.
                "hybrid", new double[]{0, 20, 0, 10});
        for (String mode : List.of("disabled", "separate", "ars_primary", "iss_primary", "hybrid")) {
            // Modes are set in list order, so hybrid is the mode still stored when unification is
            // switched off below.
            setting("mana_unification_mode", mode);
            assertEquals(mode, BridgeManager.getCurrentMode().getConfigName());
            double[] ars = cast(ResourceUnit.ARS_MANA, 10);
            double[] irons = cast(ResourceUnit.IRONS_MANA, 10);
            assertArrayEquals(expected.get(mode), new double[]{ars[0], ars[1], irons[0], irons[1]}, 1.0E-6, mode);
        }
        // Unification switched off: each pool pays for itself whatever the mode says.
        setting("enable_mana_unification", "false");
        assertEquals(ManaUnificationMode.DISABLED, BridgeManager.getCurrentMode());
        assertArrayEquals(new double[]{10, 0}, cast(ResourceUnit.ARS_MANA, 10), 1.0E-6);
        // Switching unification back on restores HYBRID, the last mode set, so the mode setting
        // was kept while unification was off.
        setting("enable_mana_unification", "true");
        assertEquals(ManaUnificationMode.HYBRID, BridgeManager.getCurrentMode());
    }

    private static List<ResourceAmount> legs(CostRules rules, ResourceUnit unit, int cost, CarrierPolicy carrier,
                                             double arsMax, double ironsMax) {
        // arsMax and ironsMax stand for the pools' maxima, which EQUAL_PERCENT pricing reads.
        return StandardQuotePolicy.INSTANCE.quote(new ResourceAmount(unit, cost), rules, carrier, arsMax, ironsMax)
                .legs();
    }

    private static CostRules rules(ManaUnificationMode mode, ConversionKind kind, double rate, double cross,
                                   double arsShare, double ironsShare) {
        // The one rate is used for both directions of conversion.
        return new CostRules(mode, kind, rate, rate, cross, arsShare, ironsShare, false);
    }

    @Test
    void aCrossCostUnderSeparateIsSplitByTheSharesAndEachLegRoundsHalfUpOnItsOwn() {
        // 10 × 1.5 = 15: half stays in Iron's (7.5 → 8), half converts at 3 (22.5 → 23).
        assertEquals(List.of(new ResourceAmount(ResourceUnit.IRONS_MANA, 8),
                        new ResourceAmount(ResourceUnit.ARS_MANA, 23)),
                legs(rules(ManaUnificationMode.SEPARATE, ConversionKind.FLAT_LEGACY, 3.0, 1.5, 0.5, 0.5),
                        ResourceUnit.IRONS_MANA, 10, CarrierPolicy.REUSABLE_BOOK_SEMANTICS, 100, 100));
        // Uneven shares; a share of nothing leaves no leg at all.
        assertEquals(List.of(new ResourceAmount(ResourceUnit.IRONS_MANA, 8),
                        new ResourceAmount(ResourceUnit.ARS_MANA, 2)),
                legs(rules(ManaUnificationMode.SEPARATE, ConversionKind.FLAT_LEGACY, 1.0, 1.0, 0.2, 0.8),
                        ResourceUnit.IRONS_MANA, 10, CarrierPolicy.REUSABLE_BOOK_SEMANTICS, 100, 100));
        // With an Ars share of 0.0, all 10 stay in Iron's as a single leg.
        assertEquals(List.of(new ResourceAmount(ResourceUnit.IRONS_MANA, 10)),
                legs(rules(ManaUnificationMode.SEPARATE, ConversionKind.FLAT_LEGACY, 1.0, 1.0, 0.0, 1.0),
                        ResourceUnit.IRONS_MANA, 10, CarrierPolicy.REUSABLE_BOOK_SEMANTICS, 100, 100));
    }

    @Test
    void equalPercentPricesAShareOfEachPoolsMaximumAndFlatLegacyTheRate() {
        CostRules equal = rules(ManaUnificationMode.ISS_PRIMARY, ConversionKind.EQUAL_PERCENT, 2.0, 1.0, 0.5, 0.5);
        // 10 of 100 Ars is a tenth: a tenth of 400 Iron's.
        assertEquals(List.of(new ResourceAmount(ResourceUnit.IRONS_MANA, 40)),
                legs(equal, ResourceUnit.ARS_MANA, 10, CarrierPolicy.NATIVE_ONLY, 100, 400));
        // Without two usable maxima, and under flat_legacy, the rate stands.
        assertEquals(List.of(new ResourceAmount(ResourceUnit.IRONS_MANA, 20)),
                legs(equal, ResourceUnit.ARS_MANA, 10, CarrierPolicy.NATIVE_ONLY, 0, 400));
        // Flat legacy ignores the maxima even when both are usable: 10 × 2.0 = 20.
        assertEquals(List.of(new ResourceAmount(ResourceUnit.IRONS_MANA, 20)),
                legs(rules(ManaUnificationMode.ISS_PRIMARY, ConversionKind.FLAT_LEGACY, 2.0, 1.0, 0.5, 0.5),
                        ResourceUnit.ARS_MANA, 10, CarrierPolicy.NATIVE_ONLY, 100, 400));
    }
}
