/*
 * Checks, with Iron's Spellbooks present, that casting an imported Heal glyph on oneself is
 * stopped for automation players but still works for a real one. Each test returns early when
 * OptionalModGate.skipIfAbsent reports the mod absent. Otherwise it builds a caster, casts through
 * the ImportedGlyphGameTests helpers, and compares health and the pools value before and after.
 * The shared assertRefused demands that nothing changed at all: health, pools, open sessions and
 * the Iron's cooldown. The session test holds a cast open with a delay, asks GlyphAuthorization
 * directly whether the owner and a fake player sharing its UUID may continue it, and then closes
 * the owner's sessions.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectDelay;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.runtime.GlyphAuthorization;
import com.selradex.arsnspells.glyph.runtime.GlyphCastSession;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Automation must be refused before an imported glyph reaches its effect or
 * is paid for, while a real player keeps casting as before.
 *
 * Both NeoForge's FakePlayer and Ars's ANFakePlayer are checked, so a check
 * written for only one of them shows up as a failure for the other.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class GlyphCasterGameTests {
    /**
     * Holds only static game tests, so it is never instantiated.
     */
    private GlyphCasterGameTests() {
    }

    // ---- the refusal case ------------------------------------------------------

    /** NeoForge's fake player, as handed out by its factory. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_caster_loaderFakePlayerIsRefusedBeforeEffectAndPayment(GameTestHelper helper) {
        // Ends the test at once when the gate reports Iron's Spellbooks absent, before any fixture
        // is built.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer fake = FakePlayerFactory.get(helper.getLevel(), profile("caster_loader_fake"));
        // Guards the fixture: if isAutomation did not flag this player, a passing refusal check
        // below would prove nothing.
        helper.assertTrue(GlyphSessions.isAutomation(fake), "NeoForge's FakePlayer is automation");

        assertRefused(helper, fake, "NeoForge FakePlayer");
        helper.succeed();
    }

    /** Ars's own automation player. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_caster_arsFakePlayerIsRefusedBeforeEffectAndPayment(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Ars's fake player for the test level, which must be flagged by the same isAutomation
        // check.
        ServerPlayer fake = ANFakePlayer.getPlayer(helper.getLevel());
        helper.assertTrue(GlyphSessions.isAutomation(fake), "Ars's ANFakePlayer is automation");

        assertRefused(helper, fake, "ANFakePlayer");
        helper.succeed();
    }

    // ---- the case that must keep working ---------------------------------------

    /** Refusing automation must not have refused the player it was for. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_caster_realPlayerStillCastsAndPays(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = ImportedGlyphGameTests.caster(helper, "caster_real", GameType.SURVIVAL);
        helper.assertTrue(!GlyphSessions.isAutomation(player), "the test fixture is a real player");
        ImportedGlyphGameTests.fund(player);
        // Health starts at 6, below full, so a working Heal has room to raise it and the strict
        // greater-than check can see the change.
        player.setHealth(6.0F);
        // The pools value is sampled before the cast, and the cost must leave it strictly lower.
        double before = ImportedGlyphGameTests.pools(player);

        ImportedGlyphGameTests.cast(player,
                ImportedGlyphGameTests.spell(MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1)));

        helper.assertTrue(player.getHealth() > 6.0F, "a real player's imported Heal heals, health " + player.getHealth());
        helper.assertTrue(ImportedGlyphGameTests.pools(player) < before, "and is paid for");
        helper.succeed();
    }

    // ---- concurrent and stale sessions -----------------------------------------

    /**
     * A session names its owner by UUID, and a fake player can share that UUID.
     * A fake player registered under the owner's UUID, handed the owner's open
     * session, must not continue it.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 200)
    public static void ironsLoaded_caster_sessionCannotTransferToAFakeCaster(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Delayed, so the session stays open.
        ServerPlayer player = ImportedGlyphGameTests.caster(helper, "caster_transfer", GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);
        player.setHealth(6.0F);
        ImportedIronEffect heal = ImportedGlyphGameTests.glyph("heal", 1);
        ImportedGlyphGameTests.cast(player,
                ImportedGlyphGameTests.spell(MethodSelf.INSTANCE, EffectDelay.INSTANCE, heal));

        // Sessions are looked up by owner UUID; the delay keeps at least one open, and the first
        // one is used.
        List<GlyphCastSession> sessions = GlyphSessions.forPlayer(player.getUUID());
        helper.assertTrue(!sessions.isEmpty(), "the delayed cast holds an open session");
        GlyphCastSession session = sessions.get(0);

        // A null refusal means allowed, so the owner passing first shows the session is still
        // valid when the impostor is refused.
        helper.assertTrue(GlyphAuthorization.casterRefusal(player, session, helper.getLevel(), heal) == null,
                "the owner may continue it");

        // Asking the factory with the owner's own profile yields a separate fake player with the
        // same UUID, the case that a UUID-only ownership check would let through.
        ServerPlayer impostor = FakePlayerFactory.get(helper.getLevel(), player.getGameProfile());
        helper.assertTrue(impostor != player && impostor.getUUID().equals(player.getUUID()),
                "fixture: a fake player sharing the owner's UUID");
        helper.assertTrue(GlyphAuthorization.casterRefusal(impostor, session, helper.getLevel(), heal) != null,
                "a fake player sharing the owner's UUID must not continue the session");

        // Closes what the delayed cast left open, so the session does not outlive the test.
        GlyphSessions.closeAllFor(player.getUUID(), "test end");
        helper.succeed();
    }

    // ---- shared -----------------------------------------------------------------

    private static void assertRefused(GameTestHelper helper, ServerPlayer fake, String kind) {
        // The fake player is placed, put in survival, funded and cleared of cooldowns like a real
        // caster, so only the automation check can explain a refusal.
        fake.moveTo(helper.absoluteVec(ImportedGlyphGameTests.STAND));
        fake.setGameMode(GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(fake);
        ImportedGlyphGameTests.clearCooldowns(fake);
        fake.setHealth(6.0F);
        double before = ImportedGlyphGameTests.pools(fake);

        ImportedGlyphGameTests.cast(fake,
                ImportedGlyphGameTests.spell(MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1)));

        // Empties the main hand after the cast, so whatever it held does not stay with a fake
        // player that may be handed out again.
        fake.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // Both checks use exact equality, with 6.0 and with the earlier pools value, so any heal
        // or any charge, however small, fails.
        helper.assertTrue(fake.getHealth() == 6.0F, kind + ": the imported Heal must not run, health " + fake.getHealth());
        helper.assertTrue(ImportedGlyphGameTests.pools(fake) == before, kind + ": nothing was paid");
        // The refusal must come before a session is opened, not after one is started and left
        // behind.
        helper.assertTrue(GlyphSessions.forPlayer(fake.getUUID()).isEmpty(), kind + ": no session was opened");
        helper.assertTrue(!IronsProxyCastDriver.onNativeCooldown(fake, "irons_spellbooks:heal"),
                kind + ": no Iron's cooldown was started");
    }

    /**
     * nameUUIDFromBytes gives the same UUID for the same text, so "caster_loader_fake" hashes
     * "ans_gametest/caster_loader_fake" to one stable identity on every run.
     */
    private static GameProfile profile(String scenario) {
        return new GameProfile(
                UUID.nameUUIDFromBytes(("ans_gametest/" + scenario).getBytes(StandardCharsets.UTF_8)), scenario);
    }
}
