package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.AnsSettingsService;
import com.selradex.arsnspells.config.ConfigAuthority;
import com.selradex.arsnspells.glyph.runtime.GlyphOutcome;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Settings GameTests.
 *
 * Every change goes through {@link AnsSettingsService#apply}, so these pin that one
 * path: it reaches the routing and the file; it refuses a whole request before
 * anything moves; it knows who may change things; and a mode change in the middle of
 * a charge never reprices the admitted one.
 *
 * The batch hooks put the mode back where the batch found it.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class SettingsGameTests {
    // Its own batch: the hook restores the mode after the whole batch.
    private static final String BATCH = "ans_review_settings";

    /**
     * Set by the before-batch hook. It stays null if that hook never ran, and then the after hook
     * restores nothing.
     */
    private static volatile String modeBefore;

    private SettingsGameTests() {
    }

    @BeforeBatch(batch = BATCH)
    public static void before(ServerLevel level) {
        modeBefore = AnsConfig.MANA_UNIFICATION_MODE.get();
    }

    @AfterBatch(batch = BATCH)
    public static void after(ServerLevel level) {
        // The tests save through the same file, so this rewrites it too.
        if (modeBefore != null) {
            // This goes through the same apply path as the tests, with no player, so the restore
            // is saved to the config file as well.
            AnsSettingsService.apply(null, Map.of("mana_unification_mode", modeBefore));
        }
    }

    /**
     * Passing no player applies the change as the console would.
     */
    private static AnsSettingsService.Result applyMode(String mode) {
        return AnsSettingsService.apply(null, Map.of("mana_unification_mode", mode));
    }

    /**
     * A change from the console must take effect on the running server, reach the
     * routing, and leave the file holding the new value.
     */
    @GameTest(template = "platform", batch = BATCH)
    public static void settings_consoleApplyReachesRoutingPlayersAndTheFile(GameTestHelper helper) {
        // Pick whichever of the two modes is not in force, so that changed() must be true whatever
        // mode the batch starts in.
        String target = "iss_primary".equals(AnsConfig.MANA_UNIFICATION_MODE.get()) ? "separate" : "iss_primary";

        AnsSettingsService.Result outcome = applyMode(target);
        helper.assertTrue(outcome.applied() && outcome.changed(), "the console may change the mode: " + outcome);

        // Running: visible without a reload.
        helper.assertTrue(target.equals(AnsConfig.MANA_UNIFICATION_MODE.get()), "the value is in force");
        // The routing mode is only compared when Irons is loaded. Otherwise only the config value
        // is checked.
        if (IronsCompat.isLoaded()) {
            helper.assertTrue(target.equals(BridgeManager.getCurrentMode().getConfigName()),
                    "the routing follows at once");
        }

        // File: the result reports the save, and the file holds the new value.
        helper.assertTrue("ars_n_spells.settings.result.applied".equals(outcome.resultKey()),
                "and the file was saved: " + outcome);
        try {
            // A NullPointerException, for instance from a null path, is caught with IOException so
            // an unreadable file fails the test instead of erroring it.
            String file = Files.readString(AnsConfig.loadedPath());
            helper.assertTrue(file.contains("mana_unification_mode = \"" + target + "\""),
                    "the saved file holds the new mode");
        } catch (IOException | NullPointerException unreadable) {
            helper.fail("the saved config file cannot be read: " + unreadable);
        }

        // Re-applying the current value is a valid no-op, not an error.
        AnsSettingsService.Result again = applyMode(target);
        // A repeat must report applied but not changed. A refusal here would make idempotent saves
        // look like errors.
        helper.assertTrue(again.applied() && !again.changed(), "applying the values in force changes nothing: " + again);

        helper.succeed();
    }

    /**
     * The whole request is valid or none of it is: one bad value changes nothing, not
     * even the half that could have applied.
     */
    @GameTest(template = "platform", batch = BATCH)
    public static void settings_anInvalidRequestChangesNothing(GameTestHelper helper) {
        // Taken once, before both refused requests, and compared after both at the end.
        Map<String, String> before = AnsSettings.current();

        // One valid key and one invalid key in the same request. Map.of has no fixed iteration
        // order, so the valid key may be handled first or last, and either way it must not apply.
        AnsSettingsService.Result bad = AnsSettingsService.apply(null,
                Map.of("debug_mode", "true", "mana_unification_mode", "bogus"));
        helper.assertTrue(!bad.applied() && bad.resultKey().endsWith("invalid_value"),
                "an invalid value refuses the whole request: " + bad);

        // The same for a key this build does not have — a typo must not silently no-op.
        AnsSettingsService.Result unknown = AnsSettingsService.apply(null, Map.of("enable_lp_system", "true"));
        helper.assertTrue(!unknown.applied() && unknown.resultKey().endsWith("unknown_key"),
                "an unknown key is refused: " + unknown);
        helper.assertTrue(before.equals(AnsSettings.current()),
                "nothing changed, not even the valid half: " + AnsSettings.current());

        helper.succeed();
    }

    /**
     * A player who is neither operator nor owner may not change settings, and the
     * screen is told it is read-only for that player.
     */
    @GameTest(template = "platform", batch = BATCH)
    public static void settings_aPlayerWhoIsNeitherOperatorNorOwnerIsRefused(GameTestHelper helper) {
        ServerPlayer player = IronsInscriptionTableGameTests.scenarioPlayer(helper, "settings_guest");
        // Checked first, so the refusal below comes from authority and not from a bad value.
        helper.assertTrue(!ConfigAuthority.mayChange(player),
                "a non-op player on a server without an owner may not change settings");

        Map<String, String> before = AnsSettings.current();
        // The requested mode differs from the current one, so a refusal cannot be mistaken for a
        // no-op.
        String other = "iss_primary".equals(before.get("mana_unification_mode")) ? "separate" : "iss_primary";
        AnsSettingsService.Result outcome = AnsSettingsService.apply(player, Map.of("mana_unification_mode", other));
        helper.assertTrue(!outcome.applied() && outcome.resultKey().endsWith("not_allowed"), "refused: " + outcome);
        helper.assertTrue(before.equals(AnsSettings.current()), "nothing changed");

        // The screen is told up front, so the player sees why it is read-only.
        AnsSettings.Snapshot snapshot = AnsSettingsService.snapshotFor(player, null);
        helper.assertTrue(!snapshot.canEdit(), "the screen is told it is read-only for this player");

        helper.succeed();
    }

    /**
     * The charge reserved under one mode is debited and discharged under that mode.
     * A change of setting mid-cast must not move the price of a spell that is already
     * admitted — outcome and retained ledger must both match the admitted reservation.
     */
    @GameTest(template = "platform", batch = BATCH, timeoutTicks = 200)
    public static void ironsLoaded_settings_modeChangeMidChargeKeepsTheAdmittedPrice(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // Start from a known mode, so the switch to ars_primary below is a real change. The
        // after-batch hook restores the original.
        applyMode("iss_primary");

        ServerPlayer player = CastReviewGameTests.caster(helper, "settings_charge");
        Pig pig = CastReviewGameTests.sturdyPig(helper, new Vec3(3.5, 2.0, 2.5));
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());
        ImportedGlyphGameTests.cast(player,
                ImportedGlyphGameTests.spell(MethodTouch.INSTANCE, ImportedGlyphGameTests.glyph("slow", 1)));
        // One pending continuation means the charge is still in progress when the mode changes.
        helper.assertTrue(GlyphSessions.continuationsFor(player.getUUID()) == 1, "the imported Slow charges");

        // Snapshot of the debits at admission. It is compared with equals later, so any added or
        // altered glyph debit fails the test.
        List<PaymentTimeline.Entry> admitted = glyphDebits(player);
        helper.assertTrue(admitted.size() == 1, "the charge was admitted with one reservation: "
                + PaymentTimeline.entries(player.getUUID()));

        // Applied while the charge is pending, which is the case this test covers.
        AnsSettingsService.Result changed = applyMode("ars_primary");
        helper.assertTrue(changed.applied() && changed.changed(), "the mode changes mid-charge: " + changed);

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(GlyphSessions.continuationsFor(player.getUUID()) == 0,
                        "the charge ends"))
                .thenExecuteAfter(3, () -> {
                    List<PaymentTimeline.Entry> timeline = PaymentTimeline.entries(player.getUUID());
                    helper.assertTrue(ImportedGlyphGameTests.hasEffect(pig, "irons_spellbooks:slowed"),
                            "the charge was not lost: " + timeline);
                    helper.assertTrue(CastReviewGameTests.outcome(player, "irons_spellbooks:slow",
                            GlyphOutcome.EFFECT_APPLIED, ""),
                            "it completed: " + GlyphSessions.outcomes(player.getUUID()));

                    // One admitted reservation, nothing re-reserved, nothing returned — so
                    // the mode change could not have repriced the admitted cast, nor
                    // refunded it.
                    helper.assertTrue(glyphDebits(player).equals(admitted),
                            "no debit after the mode change, so no repricing: " + timeline);
                    helper.assertTrue(timeline.stream()
                                    .noneMatch(e -> e.kind() == PaymentTimeline.Kind.REFUND
                                            && e.label().startsWith("glyph:")),
                            "nothing was refunded: " + timeline);
                    // Exactly one commit. Zero would mean the reservation was lost, and two would
                    // mean it was charged again.
                    long commits = timeline.stream()
                            .filter(e -> e.kind() == PaymentTimeline.Kind.COMMIT && e.label().startsWith("glyph:"))
                            .count();
                    helper.assertTrue(commits == 1, "the admitted reservation is committed once: " + timeline);
                    helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(), "the session closes");
                })
                .thenSucceed();
    }

    private static List<PaymentTimeline.Entry> glyphDebits(ServerPlayer player) {
        // Only entries labelled "glyph:" count, so other payments on the timeline do not affect
        // the comparison.
        return PaymentTimeline.entries(player.getUUID()).stream()
                .filter(e -> e.kind() == PaymentTimeline.Kind.DEBIT && e.label().startsWith("glyph:"))
                .toList();
    }
}
