package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.AnsSettingsService;
import com.selradex.arsnspells.config.ConfigAuthority;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The editable settings surface. A change must take effect immediately and reach the file, and
 * no request may be applied in part.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class SettingsGameTests {
    /**
     * Shared by the batch hooks and every test, so the mode is captured once before the batch and
     * restored once after it.
     */
    private static final String BATCH = "ans_review_settings";

    /** The mode before the batch, restored afterwards so a test's change does not leak forward. */
    private static volatile String modeBefore;

    private SettingsGameTests() {
    }

    @BeforeBatch(m_177037_ = BATCH)
    public static void before(ServerLevel level) {
        modeBefore = AnsConfig.MANA_UNIFICATION_MODE.get();
    }

    @AfterBatch(m_177036_ = BATCH)
    public static void after(ServerLevel level) {
        // If the capture never ran or read null, nothing is restored rather than applying a null
        // mode.
        if (modeBefore != null) {
            applyMode(modeBefore);
        }
    }

    /**
     * The value is recorded with TestConfig, then applied with a null player, the console path
     * that the first test's doc describes.
     */
    private static AnsSettingsService.Result applyMode(String value) {
        TestConfig.want(AnsConfig.MANA_UNIFICATION_MODE, value);
        return AnsSettingsService.apply(null, Map.of("mana_unification_mode", value));
    }

    /**
     * A change from the operator console takes effect immediately, the routing follows, and it
     * reaches the file.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH)
    public static void settings_consoleApplyReachesRoutingPlayersAndTheFile(GameTestHelper helper) {
        String before = AnsConfig.MANA_UNIFICATION_MODE.get();
        // The target always differs from the value in force, so changed() can be true:
        // "iss_primary" flips to "separate", anything else to "iss_primary".
        String target = "iss_primary".equals(before)
                ? "separate"
                : "iss_primary";

        AnsSettingsService.Result result = applyMode(target);
        helper.m_246336_(result.applied() && result.changed(), "the console may change the mode: " + result);
        helper.m_246336_(target.equals(AnsConfig.MANA_UNIFICATION_MODE.get()), "the value is in force");
        // The routing is checked only when Iron's compat is loaded.
        if (IronsCompat.isLoaded()) {
            helper.m_246336_(target.equals(BridgeManager.getCurrentMode().getConfigName()),
                    "the routing follows at once");
        }
        // The applied result key is taken as the report that the file was written.
        helper.m_246336_("ars_n_spells.settings.result.applied".equals(result.resultKey()),
                "and the file was saved: " + result);

        // It reached the file: the file on disk holds the new value.
        try {
            // loadedPath may be null; Files.readString then throws NullPointerException, which is
            // caught with IOException and reported as a failure.
            String onDisk = Files.readString(AnsConfig.loadedPath());
            // Matches the exact text key = "value", so any change in how the file is formatted
            // fails this check.
            helper.m_246336_(onDisk.contains("mana_unification_mode = \"" + target + "\""),
                    "the saved file holds the new mode");
        } catch (IOException | NullPointerException e) {
            helper.m_177284_("the saved config file cannot be read: " + e);
        }

        // Idempotence: the same request again changes nothing and is reported as a no-op.
        AnsSettingsService.Result again = applyMode(target);
        helper.m_246336_(again.applied() && !again.changed(), "applying the values in force changes nothing: " + again);
        helper.m_177412_();
    }

    /**
     * A bad request changes NOTHING, not even the value it got right.
     * The whole request is refused, so a half-applied form can never be the result.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH)
    public static void settings_anInvalidRequestChangesNothing(GameTestHelper helper) {
        // Snapshot taken before both refused requests, compared once after both.
        Map<String, String> before = AnsSettings.current();

        // One valid and one invalid value in the same request: the valid one must not land.
        AnsSettingsService.Result bad = AnsSettingsService.apply(null, Map.of(
                "debug_mode", "true",
                "mana_unification_mode", "bogus"));
        // debug_mode=true is valid, but the bogus mode must reject the entire map.
        helper.m_246336_(!bad.applied() && bad.resultKey().endsWith("invalid_value"),
                "an invalid value refuses the whole request: " + bad);

        // enable_lp_system is not an editable key, so it must be refused rather than ignored.
        AnsSettingsService.Result unknown = AnsSettingsService.apply(null, Map.of("enable_lp_system", "true"));
        helper.m_246336_(!unknown.applied() && unknown.resultKey().endsWith("unknown_key"),
                "an unknown key is refused: " + unknown);

        helper.m_246336_(before.equals(AnsSettings.current()),
                "nothing changed, not even the valid half: " + AnsSettings.current());
        helper.m_177412_();
    }

    /**
     * A player who is neither an operator nor the configuring owner may not change a setting, and
     * a request sent directly is refused just the same.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH)
    public static void settings_aPlayerWhoIsNeitherOperatorNorOwnerIsRefused(GameTestHelper helper) {
        // A fresh scenario player with no operator rights and no configured owner.
        ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "settings_guest");
        helper.m_246336_(!ConfigAuthority.mayChange(player),
                "a non-op player on a server without an owner may not change settings");

        Map<String, String> before = AnsSettings.current();
        // The request asks for a real change, so a wrongful acceptance would show up in the
        // comparison below.
        String target = "iss_primary".equals(before.get("mana_unification_mode"))
                ? "separate"
                : "iss_primary";

        AnsSettingsService.Result result = AnsSettingsService.apply(player, Map.of("mana_unification_mode", target));
        helper.m_246336_(!result.applied() && result.resultKey().endsWith("not_allowed"), "refused: " + result);
        helper.m_246336_(before.equals(AnsSettings.current()), "nothing changed");

        // The screen is told the same thing: read-only.
        AnsSettings.Snapshot snapshot = AnsSettingsService.snapshotFor(player, null);
        helper.m_246336_(!snapshot.canEdit(), "the screen is told it is read-only for this player");
        helper.m_177412_();
    }

    /**
     * A mode change while an imported spell charges can neither double-bill nor lose the hold:
     * the release priced under the old mode is refused, not repriced.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
    public static void ironsLoaded_settings_modeChangeMidChargeNeitherDoubleBillsNorLosesTheHold(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        var player = CastPolicyGameTests.caster(helper, "settings_charge");
        player.m_143403_(GameType.SURVIVAL);
        TouchRegressionGameTests.lookAtSky(player);

        // Charge under one mode…
        applyMode("iss_primary");
        ImportedGlyphGameTests.cast(helper, player, new Spell(MethodSelf.INSTANCE,
                ImportedGlyphGameTests.glyph("irons_spellbooks:fireball", 1)));
        // The cast must still be charging when the mode changes, or the test would not cover a
        // mid-charge change.
        helper.m_246336_(IronsGlyphTestSupport.casting(player), "the imported Fireball charges");

        // …change the mode while it holds…
        applyMode("ars_primary");

        // …and release. No native effect is recorded, the net imported debit is zero and nothing
        // of the cast remains.
        IronsProxyCastDriver.tickUntilCastEnds(player);
        helper.m_177425_().m_177546_(3, () -> {
            // Counts only NATIVE_EFFECT entries in this player's timeline; any such entry means
            // the release was repriced under the new mode.
            long effects = PaymentTimeline.entries(player.m_20148_()).stream()
                    .filter(e -> e.kind() == PaymentTimeline.Kind.NATIVE_EFFECT)
                    .count();
            helper.m_246336_(effects == 0, "the release priced under the old mode is refused, not repriced: "
                    + PaymentTimeline.entries(player.m_20148_()));
            // Zero net imported debit: the hold was neither charged twice nor kept.
            CastPolicyGameTests.assertNetImportedDebit(helper, player, 0.0D);
            // No state from the cast may remain after release.
            helper.m_246336_(CastLifecycleGameTests.baseline(player), "nothing of the cast remains");
        }).m_177543_();
    }
}
