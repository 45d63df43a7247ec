package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectDelay;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.glyph.GlyphCastSession;
import com.selradex.arsnspells.glyph.GlyphCasters;
import com.selradex.arsnspells.glyph.GlyphExecutionPolicy;
import com.selradex.arsnspells.glyph.GlyphSessions;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The boundary between a <em>fake</em> player and a <em>real</em> one.
 *
 * <p>The {@linkplain GlyphSessions session store} is keyed by player UUID. A fake
 * player can share the UUID of a real player, so a fake that was allowed near a
 * session could act on behalf of the player who opened it. These tests prove:
 *
 * <ol>
 *   <li>Forge's {@link net.minecraftforge.common.util.FakePlayer} and Ars's
 *       {@code ANFakePlayer} are not recognised as real players;</li>
 *   <li>a fake is <em>refused before anything happens</em> — no effect, no payment,
 *       no session, and no cooldown;</li>
 *   <li>a real player is <em>not</em> caught by the same refusal;</li>
 *   <li>a fake sharing the owner's UUID cannot continue the owner's session.</li>
 * </ol>
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class GlyphCasterGameTests {

    /**
     * The same id builds the glyph and is checked for a cooldown, so both sides refer to one
     * spell.
     */
    private static final String HEAL = "irons_spellbooks:heal";

    private GlyphCasterGameTests() {
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_caster_loaderFakePlayerIsRefusedBeforeEffectAndPayment(GameTestHelper helper) {
        // Without Iron's the test is skipped, and returning stops it from also running or
        // succeeding.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // A fixed profile per scenario gives each fake the same UUID on every run.
        ServerPlayer fake = FakePlayerFactory.get(helper.m_177100_(), profile("caster_forge_fake"));
        // Checking the classification first separates a misclassified fake from a refusal that
        // leaks side effects.
        helper.m_246336_(GlyphCasters.realPlayer(fake) == null, "a Forge FakePlayer is not a real player");
        assertRefused(helper, fake, "Forge FakePlayer");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_caster_arsFakePlayerIsRefusedBeforeEffectAndPayment(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        ANFakePlayer player = ANFakePlayer.getPlayer(helper.m_177100_());
        helper.m_246336_(GlyphCasters.realPlayer(player) == null, "Ars's ANFakePlayer is not a real player");
        assertRefused(helper, player, "ANFakePlayer");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_caster_realPlayerStillCastsAndPays(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "caster_real");
        helper.m_246336_(GlyphCasters.realPlayer(player) == player, "the test fixture is a real player");
        prepare(player);

        ImportedGlyphGameTests.cast(helper, player,
                new Spell(MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph(HEAL, 1)));
        helper.m_246336_(player.m_21223_() > 10.0F,
                "a real player's imported Heal heals, health " + player.m_21223_());

        // The last record is the cast just made, and a paid value of "nothing" means it ran free.
        List<GlyphSessions.CastRecord> records = GlyphSessions.records(player.m_20148_());
        helper.m_246336_(!records.isEmpty() && !"nothing".equals(records.get(records.size() - 1).paid()),
                "and its execution is paid for: " + records);
        helper.m_177412_();
    }

    /**
     * The longer timeout leaves room for the delayed cast to run across ticks.
     */
    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_caster_sessionCannotTransferToAFakeCaster(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "caster_transfer");
        prepare(player);

        // A delayed cast holds its session open across ticks.
        ImportedGlyphGameTests.cast(helper, player,
                new Spell(MethodSelf.INSTANCE, EffectDelay.INSTANCE, ImportedGlyphGameTests.glyph(HEAL, 1)));
        // Delay keeps the session open, so it must still be listed right after the cast.
        List<GlyphCastSession> sessions = GlyphSessions.forPlayer(player.m_20148_());
        helper.m_246336_(!sessions.isEmpty(), "the delayed cast holds an open session");
        GlyphCastSession session = sessions.get(0);

        // The real owner may continue it...
        helper.m_246336_(GlyphExecutionPolicy.casterRefusal(player, session, helper.m_177100_()) == null,
                "the owner may continue it");

        // ...but a fake player sharing the owner's UUID must not.
        ServerPlayer fake = FakePlayerFactory.get(helper.m_177100_(), player.m_36316_());
        // Built from the owner's profile, the fake shares the UUID but must be a different object,
        // or the refusal below would be testing the owner.
        helper.m_246336_(fake != player && fake.m_20148_().equals(player.m_20148_()),
                "fixture: a fake player sharing the owner's UUID");
        // A non-null refusal means the fake is turned away even though the UUID matches.
        helper.m_246336_(GlyphExecutionPolicy.casterRefusal(fake, session, helper.m_177100_()) != null,
                "a fake player sharing the owner's UUID must not continue the session");
        helper.m_177412_();
    }

    /** A fake caster is refused before anything happens, and leaves no trace. */
    private static void assertRefused(GameTestHelper helper, ServerPlayer fake, String kind) {
        // The fake is moved inside the test structure before it casts.
        fake.m_20219_(helper.m_177227_(new Vec3(0.5, 2.0, 0.5)));
        prepare(fake);
        // Mana is recorded before the cast and compared with exact equality, since a refused cast
        // must change nothing.
        float arsBefore = BridgeManager.getNativeArsBridge().getMana(fake);
        float ironsBefore = IronsProxyCastDriver.ironsMana(fake);

        ItemStack book = TouchRegressionGameTests.nativeBook(
                new Spell(MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph(HEAL, 1)));
        fake.m_21008_(InteractionHand.MAIN_HAND, book);
        // The book is used through the fake's own game mode, the same path a real use takes.
        fake.f_8941_.m_6261_(fake, helper.m_177100_(), book, InteractionHand.MAIN_HAND);
        // The hand is emptied so the book does not stay with a pooled fake.
        fake.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

        helper.m_246336_(fake.m_21223_() == 10.0F,
                kind + ": the imported Heal must not run, health " + fake.m_21223_());
        helper.m_246336_(IronsProxyCastDriver.ironsMana(fake) == ironsBefore,
                kind + ": no imported payment was taken");
        helper.m_246336_(BridgeManager.getNativeArsBridge().getMana(fake) == arsBefore,
                kind + ": the refused cast spent no Ars mana either");
        helper.m_246336_(GlyphSessions.activeFor(fake.m_20148_()) == 0,
                kind + ": no session was opened");
        helper.m_246336_(!IronsGlyphTestSupport.onCooldown(fake, HEAL),
                kind + ": no Iron's cooldown was started");
    }

    /**
     * Every caster starts from the same state: health 10, which the checks compare against, funded
     * Ars mana, no cooldowns, and 100 Iron's mana.
     */
    private static void prepare(ServerPlayer player) {
        player.m_143403_(GameType.SURVIVAL);
        player.m_21153_(10.0F);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.clearCooldowns(player);
        IronsProxyCastDriver.setIronsMana(player, 100.0F);
    }

    private static GameProfile profile(String scenario) {
        // A name-based UUID is stable across runs and differs per scenario.
        return new GameProfile(
                UUID.nameUUIDFromBytes(("ans_gametest/" + scenario).getBytes(StandardCharsets.UTF_8)),
                scenario);
    }
}
