/*
 * Runs the example server and casts imported and native spells as new players. It checks unified
 * category cooldowns, school affinity and cast counts, and what survives when a player is cloned.
 * Each test joins its own named player so attached data never mixes, but the AnsConfig switches
 * are global, so every test sets the cooldown switch it needs. Casts go through Ars's
 * SpellResolver, the item-use path, a cross-cast request or Iron's own cast entry. Results are
 * read from the player's attachments and sent packets.
 */
package com.selradex.arsnspells.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.affinity.AffinityBonuses;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.cooldown.CooldownCategory;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.network.AffinitySyncPayload;
import com.selradex.arsnspells.network.CarrierFingerprint;
import com.selradex.arsnspells.network.CrossCastRequestPayload;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossModSpellList;
import com.selradex.arsnspells.spell.ModDataComponents;
import com.selradex.arsnspells.spell.target.CastTargetHint;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs through the example: unified cooldowns, school affinity and progression, and a player's clones. */
class PlayerDataJobTest {
    static final String FIRE = "irons_spellbooks:fire";
    static final String HOLY = "irons_spellbooks:holy";
    static final String NATURE = "irons_spellbooks:nature";
    static final String LIGHTNING = "irons_spellbooks:lightning";

    @TempDir
    static Path dir;
    static ExampleServer example;

    @BeforeAll
    static void start() throws Exception {
        example = ExampleServer.start(0, dir);
    }

    /** A player who joins the example's server, in creative so that Ars mana is no matter. */
    static ServerPlayer join(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(example.server, example.overworld, profile);
        player.setGameMode(GameType.CREATIVE);
        example.server.getPlayerList().placeNewPlayer(player);
        // Clearing the log drops the packets from joining, so tests can compare sent() with
        // exactly what a cast produced.
        player.connection.clearSent();
        return player;
    }

    static ServerPlayer join(String name) {
        // A name-based UUID gives each test a distinct, repeatable identity and lets clone rejoin
        // under the same profile.
        return join(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
    }

    /**
     * Casts the imported glyph of {@code spell} from {@code tool}, Heal on Self and any other by Projectile;
     * false when the cast was refused.
     */
    static boolean cast(ServerPlayer caster, String spell, ItemStack tool) {
        // Heal goes on Self and every other spell on Projectile. The glyph id is always level 1,
        // for example ars_n_spells:iron/irons_spellbooks/firebolt/level_1.
        Spell recipe = new Spell("heal".equals(spell) ? MethodSelf.INSTANCE : MethodProjectile.INSTANCE,
                GlyphRegistry.getSpellpartMap().get(ResourceLocation.parse("ars_n_spells:iron/irons_spellbooks/" + spell + "/level_1")));
        // Returns onCast's result, so a refusal by any cast check shows up as false.
        return new SpellResolver(SpellContext.fromEntity(recipe, caster, tool)).onCast(tool, caster.level());
    }

    static boolean cast(ServerPlayer caster, String spell) {
        return cast(caster, spell, ItemStack.EMPTY);
    }

    static void ticks(int count) {
        // Each loop pass runs one full server tick.
        for (int i = 0; i < count; i++) example.server.tickServer();
    }

    static int affinity(ServerPlayer player, String school) {
        return player.getData(AttachmentTypes.AFFINITY).getLevel(school);
    }

    static int casts(ServerPlayer player, String school) {
        return player.getData(AttachmentTypes.PROGRESSION).getCastCount(school);
    }

    @Test
    void anOffensiveCastWaitsForItsCategoryCooldownAndAnInscribedOneForTheSetting() {
        ServerPlayer player = join("cooldowns");
        AnsConfig.ENABLE_COOLDOWN_SYSTEM.set(true);
        // No ticks pass between these two casts, so the second one meets the offensive cooldown
        // the first one just started.
        assertTrue(cast(player, "firebolt"));
        assertFalse(cast(player, "firebolt"));
        // Heal is another category: its bucket is free.
        assertTrue(cast(player, "heal"));
        // One tick short of OFFENSIVE.ticks() the cast is still refused; the final tick frees the
        // bucket.
        ticks(CooldownCategory.OFFENSIVE.ticks() - 1);
        assertFalse(cast(player, "firebolt"));
        ticks(1);

        ItemStack scroll = new ItemStack(Items.PAPER);
        // Paper carrying an empty CROSS_SPELLS list is the inscribed case, so its cooldown comes
        // from the inscribed setting and not from the category.
        scroll.set(ModDataComponents.CROSS_SPELLS.get(), new CrossModSpellList(List.of()));
        AnsConfig.INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS.set(100);
        assertTrue(cast(player, "firebolt", scroll));
        // The stored value is the current game time plus the 100-tick setting, so a cast at time T
        // stores T + 100.
        assertEquals(example.overworld.getGameTime() + 100,
                player.getData(AttachmentTypes.COOLDOWN).getLastCast(CooldownCategory.OFFENSIVE));

        AnsConfig.ENABLE_COOLDOWN_SYSTEM.set(false);
        // With the system off, a cast made inside that cooldown still passes.
        assertTrue(cast(player, "firebolt"));
    }

    @Test
    void aFireGlyphTrainsFireAffinityAndProgressionOnlyUnlessTheSystemsAreOff() {
        ServerPlayer player = join("affinity");
        // Cooldowns are turned off so the repeated firebolt below can only be affected by the
        // switches under test.
        AnsConfig.ENABLE_COOLDOWN_SYSTEM.set(false);
        assertTrue(cast(player, "firebolt"));
        assertEquals(1, affinity(player, FIRE));
        assertEquals(1, casts(player, FIRE));
        assertEquals(0, affinity(player, HOLY) + casts(player, HOLY));
        // Because join cleared the log, the only packet sent is the fire affinity sync at level 1.
        assertEquals(List.of(new AffinitySyncPayload(FIRE, 1)), player.connection.sent());
        // Fire affinity at level 1 gives a multiplier of 1.005.
        assertEquals(1.005F, AffinityBonuses.getAttributeMultiplier(player, FIRE));

        AnsConfig.ENABLE_AFFINITY_SYSTEM.set(false);
        AnsConfig.ENABLE_PROGRESSION_SYSTEM.set(false);
        try {
            // With both systems off the cast still succeeds, but neither counter moves past 1.
            assertTrue(cast(player, "firebolt"));
            assertEquals(1, affinity(player, FIRE));
            assertEquals(1, casts(player, FIRE));
        } finally {
            // The switches are restored even on failure, since later tests expect training to be
            // on.
            AnsConfig.ENABLE_AFFINITY_SYSTEM.set(true);
            AnsConfig.ENABLE_PROGRESSION_SYSTEM.set(true);
        }
    }

    /** The entity that takes the player's place, as the server makes it on an End return or a respawn. */
    static ServerPlayer clone(ServerPlayer old, boolean wasDeath) {
        // The old entity leaves first and a new one joins under the same profile. The Clone event
        // is what carries the data across.
        example.server.getPlayerList().remove(old);
        ServerPlayer next = join(old.getGameProfile());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(next, old, wasDeath));
        return next;
    }

    @Test
    void anEndReturnKeepsCooldownsAndAffinityAndADeathClearsEveryCooldownButKeepsAffinity() {
        ServerPlayer player = join("clones");
        AnsConfig.ENABLE_COOLDOWN_SYSTEM.set(true);
        assertTrue(cast(player, "firebolt"));

        ServerPlayer returned = clone(player, false);
        // Not a death: the firebolt cooldown and fire affinity 1 both come through, so the cast is
        // refused.
        assertFalse(cast(returned, "firebolt"));
        assertEquals(1, affinity(returned, FIRE));

        ServerPlayer respawned = clone(returned, true);
        for (CooldownCategory category : CooldownCategory.values()) {
            // A death zeroes every category, not only the offensive one.
            assertEquals(0L, respawned.getData(AttachmentTypes.COOLDOWN).getLastCast(category), category.name());
        }
        assertTrue(cast(respawned, "firebolt"));
        // Affinity and count were kept through both clones and gained one from this cast, giving
        // 2. The cast refused after the End return trained nothing.
        assertEquals(2, affinity(respawned, FIRE));
        assertEquals(2, casts(respawned, FIRE));
    }

    @Test
    void anArsCastTrainsAndStartsItsCooldownOnlyWhenItsResolverSpendsAndACarrierTrainsOnlyItsChosenSchool() {
        ServerPlayer player = join("spender");
        // Survival makes the mana spend count, unlike the creative mode set by join.
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(40, 0, 0);
        CapabilityRegistry.getMana(player).setMana(100);
        AnsConfig.ENABLE_COOLDOWN_SYSTEM.set(true);
        ItemStack book = new ItemStack(ItemsRegistry.NOVICE_SPELLBOOK.get());
        new SpellCaster().setSpell(new Spell(MethodTouch.INSTANCE, EffectBreak.INSTANCE)).saveToStack(book);
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Used at the sky, the Touch touches nothing: it costs nothing, trains nothing and waits for nothing.
        player.setXRot(-90);
        player.gameMode.useItem(player, example.overworld, book, InteractionHand.MAIN_HAND);
        assertEquals(100.0, CapabilityRegistry.getMana(player).getCurrentMana());
        assertEquals(0, affinity(player, NATURE) + casts(player, NATURE));
        assertEquals(0L, player.getData(AttachmentTypes.COOLDOWN).getLastCast(CooldownCategory.OFFENSIVE));

        // Yaw 0 faces +z, so from x 40 the dirt two blocks ahead at y 1 is at eye height when the
        // player looks level.
        BlockPos dirt = new BlockPos(40, 1, 2);
        example.overworld.setBlockAndUpdate(dirt, Blocks.DIRT.defaultBlockState());
        player.setXRot(0);
        player.gameMode.useItem(player, example.overworld, book, InteractionHand.MAIN_HAND);
        assertTrue(example.overworld.getBlockState(dirt).isAir());
        // The hit spends 15 of the 100 mana, trains nature once and starts the offensive cooldown.
        assertEquals(85.0, CapabilityRegistry.getMana(player).getCurrentMana());
        assertEquals(List.of(1, 1), List.of(affinity(player, NATURE), casts(player, NATURE)));
        assertTrue(player.getData(AttachmentTypes.COOLDOWN).getLastCast(CooldownCategory.OFFENSIVE) > 0L);
        // Switched off so the carrier cast below is not held back by the cooldown just started.
        AnsConfig.ENABLE_COOLDOWN_SYSTEM.set(false);

        // A Heal carrier exported as lightning trains lightning alone.
        ItemStack carrier = ArsSpellExportUtil.createIronsScrollCarrier(
                new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE), null, null, null, LIGHTNING);
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
        // The request names the main hand and carries the carrier's fingerprint and an aim-only
        // hint. runAllTasks then processes it on the server.
        NetworkRegistry.handleFromClient(player, new CrossCastRequestPayload(InteractionHand.MAIN_HAND,
                CrossCastRequestPayload.Action.CAST, 0, UUID.randomUUID(), CarrierFingerprint.of(carrier,
                example.overworld.registryAccess()), CastTargetHint.aimOnly(0, 0, example.overworld.dimension().location())));
        example.server.runAllTasks();
        // Lightning gets 1 and 1, while holy, Heal's own school, stays at 0.
        assertEquals(List.of(1, 1, 0, 0), List.of(affinity(player, LIGHTNING), casts(player, LIGHTNING),
                affinity(player, HOLY), casts(player, HOLY)));
    }

    @Test
    void anIronsCastTrainsItsSchoolOnceAndAGlyphsInnerIronsCastNotAgain() {
        ServerPlayer player = join("irons");
        // Iron's heal, cast directly at level 1 from a spellbook source, trains holy once.
        assertTrue(SpellRegistry.getSpell("irons_spellbooks:heal").attemptInitiateCast(ItemStack.EMPTY, 1,
                example.overworld, player, CastSource.SPELLBOOK, true, "spellbook"));
        assertEquals(List.of(1, 1), List.of(affinity(player, HOLY), casts(player, HOLY)));
        // Heal's own cooldown ends before its glyph is cast.
        ticks(60);
        // Casting the heal glyph adds exactly one more to each counter, so its inner Iron's cast
        // is not counted again.
        assertTrue(cast(player, "heal"));
        assertEquals(List.of(2, 2), List.of(affinity(player, HOLY), casts(player, HOLY)));
    }
}
