/*
 * Casts real Ars spells that include imported Iron's glyphs on one shared example server and
 * checks what follows. It covers which mana pool pays and when, cooldowns, session outcomes,
 * validation messages, augment pricing, the max-mana bonus for learned variants, where a
 * glyph-driven Iron's spell lands, and how sessions close. Helpers create players with both pools
 * at 100, spawn pigs, build SpellResolver casts and read the pools back as [Ars, Iron's]. Settings
 * change through SettingsApplyPayload and AnsConfig, and each test restores them in finally, since
 * both outlive the test.
 */
package com.selradex.arsnspells.glyph.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.util.ManaUtil;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAccelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.common.spell.validation.StandardSpellValidator;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.ConfigAuthority;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.network.SettingsApplyPayload;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs each started by a player's Ars cast in the example's level with the mod's mixins applied:
 * imported glyphs cast, validated, priced and aimed inside Ars spells, and Ars's spending
 * routed. Each test casts as its own player, standing on its own stretch of the level, looking along +z.
 */
class GlyphCastJobsTest {

    @TempDir
    static Path dir;
    static ExampleServer example;

    @BeforeAll
    static void start() throws Exception {
        // A datapack that turns Cleanse off on this server.
        Path pack = Files.createDirectories(dir.resolve("world/datapacks/pack/data/pack/ans_iron_glyphs"));
        // Denying cleanse makes every cleanse variant dormant, which the refused-cast and
        // validator tests rely on.
        Files.writeString(pack.resolve("deny.json"), """
                {"schema_version": 2, "type": "ars_n_spells:policy", "deny_spells": ["irons_spellbooks:cleanse"]}""");
        // example.player sends the settings payloads in setting(), so it is started with
        // ConfigAuthority.OPERATOR_LEVEL.
        example = ExampleServer.start(ConfigAuthority.OPERATOR_LEVEL, dir);
        // Each pool pays for its own mod's spells, so each leg of a price shows in its own pool.
        setting("mana_unification_mode", "disabled");
    }

    static void setting(String key, String value) {
        // The payload is handled as if it came from example.player's client; running the queued
        // tasks makes sure its handling has finished before the next cast.
        NetworkRegistry.handleFromClient(example.player, new SettingsApplyPayload(UUID.randomUUID(), Map.of(key, value)));
        example.server.runAllTasks();
    }

    /** A player at (x, 0, 0) with 100 of each mana, logged in as the game does. */
    static ServerPlayer caster(String name, double x) {
        ServerPlayer player = new ServerPlayer(example.server, example.overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        example.server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // The position is set after login and both pools are filled, so every caster starts from
        // the same [100, 100].
        player.setPos(x, 0, 0);
        CapabilityRegistry.getMana(player).setMana(100);
        MagicData.getPlayerMagicData(player).setMana(100);
        return player;
    }

    static Pig pig(double x, double z) {
        Pig pig = EntityType.PIG.create(example.overworld);
        pig.setPos(x, 1, z);
        example.overworld.addFreshEntity(pig);
        return pig;
    }

    static ImportedIronEffect glyph(String spell, int level) {
        // Looks up the registered effect for an irons_spellbooks spell at one level; each level is
        // its own glyph.
        return ImportedGlyphRegistration.effect(new ImportedGlyphKey(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", spell), level));
    }

    static boolean cast(ServerPlayer player, AbstractSpellPart... parts) {
        // Casts with an empty item stack and returns onCast's result, which is false for every
        // refused cast in these tests.
        return new SpellResolver(SpellContext.fromEntity(new Spell(parts), player, ItemStack.EMPTY)).onCast(ItemStack.EMPTY, player.level());
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) example.server.tickServer();
    }

    /** Ars's own mana and Iron's. */
    static List<Double> pools(ServerPlayer player) {
        // Index 0 is Ars's native pool, read through the bridge, and index 1 is Iron's; both are
        // widened to double so that a list of double literals compares equal.
        return List.of((double) BridgeManager.getNativeArsBridge().getMana(player), (double) MagicData.getPlayerMagicData(player).getMana());
    }

    /** The translation key of the last chat or action-bar line the player was sent. */
    static String lastMessage(ServerPlayer player) {
        // Every system chat line is assumed to hold translatable content; an empty string comes
        // back when nothing was sent.
        return player.connection.sent().stream().filter(ClientboundSystemChatPacket.class::isInstance)
                .map(sent -> ((TranslatableContents) ((ClientboundSystemChatPacket) sent).content().getContents()).getKey())
                .reduce((first, last) -> last).orElse("");
    }

    @Test
    void touchingAPigWithFireboltIHurtsItOncePaysOnceAndStartsTheCooldown() {
        ServerPlayer player = caster("Toucher", 0);
        Pig pig = pig(0, 3);
        assertTrue(cast(player, MethodTouch.INSTANCE, glyph("firebolt", 1)));
        // Touch costs 5 Ars mana; Firebolt I costs 15 of Iron's, taken once.
        assertEquals(List.of(95.0, 85.0), pools(player));
        assertTrue(MagicData.getPlayerMagicData(player).getPlayerCooldowns()
                .isOnCooldown(SpellRegistry.REGISTRY.get(ResourceLocation.parse("irons_spellbooks:firebolt"))));
        // GlyphSessions keeps an outcome log for each player, and its last entry belongs to this
        // cast.
        assertEquals(GlyphOutcome.EFFECT_APPLIED, GlyphSessions.outcomes(player.getUUID()).getLast().outcome());
        tick(5);
        // Five ticks let the fired bolt cross the three blocks to the pig.
        assertEquals(20 - 6, pig.getHealth(), "the firebolt flies to the pig and hurts it once");
    }

    @Test
    void projectileAndSelfFormsCarryTheGlyphAndAmplifyRaisesTheLevel() {
        ServerPlayer player = caster("Former", 20);
        Pig pig = pig(20, 4);
        assertTrue(cast(player, MethodProjectile.INSTANCE, glyph("firebolt", 1)));
        tick(10);
        // The pig four blocks ahead ends at 14, the same 20 less 6 as the touch cast.
        assertEquals(14, pig.getHealth(), "the Ars projectile lands on the pig, and the firebolt follows it there");

        player.setHealth(6);
        assertTrue(cast(player, MethodSelf.INSTANCE, glyph("heal", 1)));
        assertEquals(8, player.getHealth());
        tick(60);
        assertTrue(cast(player, MethodSelf.INSTANCE, glyph("heal", 1), AugmentAmplify.INSTANCE));
        assertEquals(12, player.getHealth(), "Heal I with Amplify heals as Heal II");
        // The recorded outcome carries the raised level, 2, rather than the glyph's own level 1.
        assertEquals(2, GlyphSessions.outcomes(player.getUUID()).getLast().level());
    }

    @Test
    void refusedCastsTakeNoMana() {
        ServerPlayer player = caster("Refused", 40);
        pig(40, 3);
        MagicData.getPlayerMagicData(player).setMana(10);
        // Iron's pool at 10 is below Firebolt I's 15, so the cast is refused with the insufficient
        // message.
        assertFalse(cast(player, MethodTouch.INSTANCE, glyph("firebolt", 1)));
        assertEquals("message.ars_n_spells.cast.insufficient", lastMessage(player));
        MagicData.getPlayerMagicData(player).setMana(100);
        // Amplify would raise level 10 to 11, past the highest variant, so the cast is refused
        // before anything is paid.
        assertFalse(cast(player, MethodTouch.INSTANCE, glyph("firebolt", 10), AugmentAmplify.INSTANCE));
        assertEquals("ars_n_spells.glyph.refused.above_max", lastMessage(player));
        assertFalse(cast(player, MethodSelf.INSTANCE, glyph("cleanse", 1)));
        assertEquals("ars_n_spells.glyph.validation.dormant", lastMessage(player));
        // All three refusals left both pools at 100, including Touch's Ars cost.
        assertEquals(List.of(100.0, 100.0), pools(player));

        ServerPlayer fake = new ANFakePlayer(example.overworld);
        fake.setHealth(6);
        // The Ars fake player's cast of an imported glyph is refused, and its health stays at 6.
        assertFalse(cast(fake, MethodSelf.INSTANCE, glyph("heal", 1)));
        assertEquals(6, fake.getHealth());
    }

    @Test
    void logoutDeathAndAChangeOfDimensionEndWhatIsOpen() {
        ServerPlayer player = caster("Leaver", 60);
        pig(60, 3);
        // The projectile flies off into empty air, so its session stays open.
        player.setYRot(180);
        assertTrue(cast(player, MethodProjectile.INSTANCE, glyph("firebolt", 1)));
        // The facing is restored after the cast so that later casts in this test aim along +z
        // again.
        player.setYRot(0);
        tick(5);
        assertFalse(GlyphSessions.forPlayer(player.getUUID()).isEmpty());
        // Posting the logout event alone, without removing the player, is enough to close every
        // open session.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty());

        // Slow charges for its cast time: a continuation waits on it.
        assertTrue(cast(player, MethodTouch.INSTANCE, glyph("slow", 1)));
        // One continuation stays pending for the player until the dimension-change event drops it.
        assertEquals(1, GlyphSessions.continuationsFor(player.getUUID()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        assertEquals(0, GlyphSessions.continuationsFor(player.getUUID()));

        // Death closes whatever sessions remain after the dimension change.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().generic()));
        assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty());
    }

    static List<String> errors(AbstractSpellPart... parts) {
        // Each validator error becomes its key, stripped of the imported-glyph prefix, then @ and
        // the index of the offending part, counted from 0 with the form at index 0.
        return new StandardSpellValidator(false).validate(List.of(parts)).stream()
                .map(error -> ((TranslatableContents) error.makeTextComponentExisting().getContents()).getKey()
                        .replace("ars_n_spells.glyph.validation.", "") + "@" + error.getPosition())
                .toList();
    }

    @Test
    void everyStandardValidatorRefusesImportedGlyphsThatCannotActAndACastSaysWhy() {
        // Slow needs a living target, which Self cannot give; Heal acts only on the caster, so
        // Touch is refused with it; denied cleanse is dormant.
        assertEquals(List.of("living_target@1"), errors(MethodSelf.INSTANCE, glyph("slow", 1)));
        assertEquals(List.of("self_only@1"), errors(MethodTouch.INSTANCE, glyph("heal", 1)));
        assertEquals(List.of("dormant@1"), errors(MethodSelf.INSTANCE, glyph("cleanse", 1)));
        // The four firebolt variants pass, and the fifth imported glyph, Icicle at index 5, is the
        // one reported as too many.
        assertEquals(List.of("too_many@5"), errors(MethodTouch.INSTANCE, glyph("firebolt", 1), glyph("firebolt", 2),
                glyph("firebolt", 3), glyph("firebolt", 4), glyph("icicle", 1)));
        CatalogEntry bolt = glyph("firebolt", 1).entry();
        // A copy of Firebolt I's entry that differs only in the argument after target, set to
        // true; the checks below show that such a glyph must be the last part of the spell.
        ImportedIronEffect finalOnly = new ImportedIronEffect(new ImportedGlyphKey(bolt.spellId(), 1), new CatalogEntry(
                bolt.spellId(), bolt.name(), bolt.school(), bolt.castType(), bolt.minLevel(), bolt.maxLevel(),
                bolt.registeredMax(), bolt.rarities(), bolt.tiers(), bolt.requiresLearning(), bolt.enabledByDefault(),
                bolt.adapter(), bolt.target(), true, bolt.status(), bolt.adapterVersion(), bolt.icon(), bolt.catalog(),
                bolt.version(), bolt.required(), bolt.sourceCatalog()));
        assertEquals(List.of("must_be_last@1"), errors(MethodTouch.INSTANCE, finalOnly, glyph("icicle", 1)));
        assertEquals(List.of(), errors(MethodTouch.INSTANCE, glyph("icicle", 1), finalOnly));
        assertEquals(List.of(), errors(MethodSelf.INSTANCE, glyph("heal", 1)));

        ServerPlayer player = caster("Composer", 80);
        player.setHealth(6);
        // The same self_only rule refuses a real cast and names itself in the player's last
        // message.
        assertFalse(cast(player, MethodTouch.INSTANCE, glyph("heal", 1)));
        assertEquals("ars_n_spells.glyph.validation.self_only", lastMessage(player));
    }

    @Test
    void amplifyAndDampenOnAnImportedGlyphCostNoArsManaAndOtherAugmentsKeepTheirCost() {
        int touch = new Spell(MethodTouch.INSTANCE).getCost();
        // Amplify and Dampen on an imported glyph add no Ars mana, and neither does the glyph
        // itself, so the spell costs what Touch alone costs.
        assertEquals(touch, new Spell(MethodTouch.INSTANCE, glyph("firebolt", 2), AugmentAmplify.INSTANCE,
                AugmentDampen.INSTANCE).getCost());
        // Accelerate keeps its own casting cost on an imported glyph, and Amplify keeps its cost
        // on a plain Touch.
        assertEquals(touch + AugmentAccelerate.INSTANCE.getCastingCost(),
                new Spell(MethodTouch.INSTANCE, glyph("firebolt", 1), AugmentAccelerate.INSTANCE).getCost());
        assertEquals(touch + AugmentAmplify.INSTANCE.getCastingCost(),
                new Spell(MethodTouch.INSTANCE, AugmentAmplify.INSTANCE).getCost());
    }

    @Test
    void threeLevelsOfOneSpellAddOneGlyphBonusUnderPerSpellAndThreeUnderNativePerVariant() {
        ServerPlayer player = caster("Learner", 100);
        int before = ManaUtil.calcMaxMana(player).getRealMax();
        for (int level = 1; level <= 3; level++) {
            // Each use of a glyph item from the main hand teaches one more firebolt variant,
            // levels 1 to 3.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.parse("ars_n_spells:glyph_iron/irons_spellbooks/firebolt/level_" + level))));
            player.getMainHandItem().getItem().use(example.overworld, player, InteractionHand.MAIN_HAND);
        }
        // Under per_spell the three variants count as one spell, adding 15; native_per_variant
        // counts each one, 3 × 15 = 45.
        assertEquals(before + 15, ManaUtil.calcMaxMana(player).getRealMax());
        AnsConfig.IRON_GLYPH_MANA_BONUS_POLICY.set("native_per_variant");
        try {
            assertEquals(before + 45, ManaUtil.calcMaxMana(player).getRealMax());
        } finally {
            // per_spell is set back in finally, since AnsConfig values outlive the test.
            AnsConfig.IRON_GLYPH_MANA_BONUS_POLICY.set("per_spell");
        }
    }

    @Test
    void aGlyphDrivenIronsCastLandsOnTheArsTargetNotWhereThePlayerLooks() {
        ServerPlayer player = caster("Aimer", 120);
        Pig ahead = pig(120, 4);
        // The pig aside stands at x 116, on the -x side that yaw 90 faces, so a spell that
        // re-aimed along the player's look would hit it.
        Pig aside = pig(116, 0);
        // The spell's projectile flies at the pig ahead; meanwhile the player turns to the one aside.
        assertTrue(cast(player, MethodProjectile.INSTANCE, glyph("lightning_bolt", 1)));
        player.setYRot(90);
        tick(10);
        // The pig ahead drops to 13 and the pig aside stays at 20, so the bolt went where the Ars
        // projectile pointed.
        assertEquals(List.of(13.0F, 20.0F), List.of(ahead.getHealth(), aside.getHealth()), "Lightning Bolt aims with RaycastBuilder");

        BlockPos front = new BlockPos(120, 1, 2);
        BlockPos side = new BlockPos(117, 1, 0);
        // Plain blocks go at (120, 1, 2), straight ahead, and at (117, 1, 0), on the side the
        // turned player faces.
        Block stone = new Block(BlockBehaviour.Properties.of());
        example.overworld.setBlockAndUpdate(front, stone.defaultBlockState());
        example.overworld.setBlockAndUpdate(side, stone.defaultBlockState());
        player.setYRot(0);
        assertTrue(cast(player, MethodProjectile.INSTANCE, glyph("touch_dig", 1)));
        player.setYRot(90);
        tick(10);
        // Only the block ahead is dug; the one the player turned towards stays.
        assertTrue(example.overworld.getBlockState(front).isAir(), "Touch Dig aims with Utils.getTargetBlock");
        assertFalse(example.overworld.getBlockState(side).isAir());
    }

    @Test
    void underIssPrimaryArsSpendsIronsManaAndShowsItAndUnderSeparateArsPaysItself() {
        ServerPlayer player = caster("Unifier", 140);
        MagicData.getPlayerMagicData(player).setMana(70);
        CapabilityRegistry.getMana(player).setMaxMana(250);
        setting("mana_unification_mode", "iss_primary");
        try {
            // Under iss_primary, Ars's mana capability reads Iron's current 70 and Iron's maximum,
            // ignoring the 250 set just before.
            assertEquals(70.0, CapabilityRegistry.getMana(player).getCurrentMana());
            assertEquals(100, CapabilityRegistry.getMana(player).getMaxMana(), "Iron's maximum, from its attribute");
            assertTrue(cast(player, MethodSelf.INSTANCE));
            assertEquals(100.0, pools(player).get(0), "Ars's own pool is left alone");
            assertTrue(pools(player).get(1) < 70.0, "Iron's pool paid " + (70.0 - pools(player).get(1)));
        } finally {
            setting("mana_unification_mode", "separate");
        }
        // This is Iron's balance after the first cast; under separate, the next cast must leave it
        // untouched.
        double irons = pools(player).get(1);
        try {
            assertTrue(cast(player, MethodSelf.INSTANCE));
        } finally {
            setting("mana_unification_mode", "disabled");
        }
        // Under separate, the Self cast took 10 from Ars's 100 and nothing from Iron's.
        assertEquals(List.of(90.0, irons), pools(player));
    }

    @Test
    void aRefusedGlyphGivesItsHoldBackAtOnceAndAProjectileIntoTheSkyClosesItsSessionWhenItExpires() {
        ServerPlayer player = caster("Giver", 160);
        example.overworld.setBlockAndUpdate(new BlockPos(160, 1, 2), new Block(BlockBehaviour.Properties.of()).defaultBlockState());
        // Chain Lightning needs a living target: at a block it is refused, and its 60 come back with the cast.
        assertTrue(cast(player, MethodTouch.INSTANCE, glyph("chain_lightning", 2)));
        // Touch's 5 Ars mana stay spent, while Iron's pool is back at 100 and no session is left
        // open.
        assertEquals(List.of(95.0, 100.0), pools(player));
        assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty());

        // Looking straight up sends the projectile into open sky, where it hits nothing until it
        // expires.
        player.setXRot(-90);
        assertTrue(cast(player, MethodProjectile.INSTANCE, glyph("firebolt", 1)));
        assertEquals(85.0, pools(player).get(1), "Firebolt's 15 are held while the projectile flies");
        // The lifespan times 20 ticks, plus one more tick, runs the projectile past its end; the
        // held 15 then return to Iron's pool and the session closes.
        tick(MethodProjectile.INSTANCE.getProjectileLifespan() * 20 + 1);
        assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty());
        assertEquals(100.0, pools(player).get(1));
    }

    @Test
    void arsChecksTheRoutedPoolAgainstThePriceItTakesAndACastIsPaidWholeOrRefusedWhole() {
        ServerPlayer player = caster("Payer", 180);
        Pig pig = pig(180, 3);
        // With flat_legacy, the conversion rate set below decides how much Iron's mana one Ars
        // mana costs, as the 3.0 and 0.5 cases show.
        AnsConfig.CONVERSION_POLICY.set("flat_legacy");
        AnsConfig.CONVERSION_RATE_ARS_TO_IRON.set(3.0);
        setting("mana_unification_mode", "iss_primary");
        try {
            // Touch and Harm cost 20 Ars mana, 60 of Iron's at 3.0: the 30 that Ars's cap reads are too few.
            MagicData.getPlayerMagicData(player).setMana(30);
            assertEquals(30.0, CapabilityRegistry.getMana(player).getCurrentMana());
            assertFalse(cast(player, MethodTouch.INSTANCE, EffectHarm.INSTANCE));
            assertEquals(30.0, pools(player).get(1));
            AnsConfig.CONVERSION_RATE_ARS_TO_IRON.set(0.5);
            // At 0.5 the 30 now cover the price, so the same spell is accepted.
            assertTrue(cast(player, MethodTouch.INSTANCE, EffectHarm.INSTANCE));
            assertEquals(20.0, pools(player).get(1), "20 Ars mana owe 10 of Iron's at 0.5");
        } finally {
            AnsConfig.CONVERSION_RATE_ARS_TO_IRON.set(1.0);
            // The rate of 1.0 and ars_primary are restored before the next block, which prices the
            // glyph from Ars's pool.
            setting("mana_unification_mode", "ars_primary");
        }
        try {
            // Touch's 5 and Firebolt III's 19, both from Ars's 20: refused whole.
            CapabilityRegistry.getMana(player).setMana(20);
            float health = pig.getHealth();
            // A price of 24 against a pool of 20 is refused as a whole: Touch's share is not taken
            // and the firebolt never reaches the pig.
            assertFalse(cast(player, MethodTouch.INSTANCE, glyph("firebolt", 3)));
            assertEquals("message.ars_n_spells.cast.insufficient", lastMessage(player));
            assertEquals(20.0, pools(player).get(0));
            assertEquals(health, pig.getHealth());
        } finally {
            // The policy goes back to equal_percent and unification to disabled, the state the
            // other tests start from.
            AnsConfig.CONVERSION_POLICY.set("equal_percent");
            setting("mana_unification_mode", "disabled");
        }
    }
}
