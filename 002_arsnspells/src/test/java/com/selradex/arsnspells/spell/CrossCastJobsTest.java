/*
 * Runs cross-casting through a started example server. It covers the commands that export a held
 * Ars Nouveau book onto an Iron's Spellbooks scroll and set a carrier's school. It also covers the
 * cast request a right-click sends, and Ars damage scaled by Iron's school spell power. Helpers
 * make a fresh player for each test with 100 mana in both pools and turn it toward a target by yaw
 * and pitch. They then send a request carrying the carrier's fingerprint and a target hint. After
 * each request the server's queued tasks run, so its effects can be checked at once. Config flags
 * are shared by the whole run, so tests that change them set them back.
 */
package com.selradex.arsnspells.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.compat.IronsSchoolAttributes;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.network.CarrierFingerprint;
import com.selradex.arsnspells.network.CrossCastRequestPayload;
import com.selradex.arsnspells.spell.target.CastTargetHint;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.item.Scroll;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs through the example: carriers exported and schooled by command, cast by a
 * right-click's request, and Ars damage scaled by the school's Iron's spell power. Each test's
 * player stands on its own stretch of the level, at (x, 0, 0).
 */
class CrossCastJobsTest {
    /**
     * Full school ids as carriers store them, also used as keys for IronsSchoolAttributes.power.
     */
    static final String ICE = "irons_spellbooks:ice";
    static final String FIRE = "irons_spellbooks:fire";

    @TempDir
    static Path dir;
    static ExampleServer example;

    @BeforeAll
    static void start() throws Exception {
        example = ExampleServer.start(2, dir);
        // Each pool pays for its own mod's spells, so a carrier's Ars price shows in the Ars pool.
        AnsConfig.MANA_UNIFICATION_MODE.set("disabled");
        example.server.runAllTasks();
    }

    /**
     * nameUUIDFromBytes makes the id depend only on the name, so each test's player has its own
     * stable id; placing it on the player list puts it into the level.
     */
    static ServerPlayer caster(String name, double x) {
        ServerPlayer player = new ServerPlayer(example.server, example.overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        example.server.getPlayerList().placeNewPlayer(player);
        player.setPos(x, 0, 0);
        // Both pools start at 100, so an Ars price can be read as 100 minus the mana left.
        CapabilityRegistry.getMana(player).setMana(100);
        MagicData.getPlayerMagicData(player).setMana(100);
        return player;
    }

    static Spell spell(AbstractSpellPart... parts) {
        return new Spell(parts);
    }

    /**
     * Yaw comes from atan2 of the horizontal offset less 90 degrees, since yaw 0 looks along +z: a
     * target straight along +z gives atan2(1, 0) = 90, so yaw 0. Pitch is negated because positive
     * pitch looks down.
     */
    static void aim(ServerPlayer player, Vec3 at) {
        Vec3 look = at.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90.0F);
        player.setXRot((float) -Math.toDegrees(Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z))));
    }

    /** Sends the request a right-click with the main hand's carrier sends, as the client does. */
    static void request(ServerPlayer player, InteractionHand hand, UUID id, String fingerprint, CastTargetHint hint) {
        // Running all tasks makes the request fully handled before the caller checks the level or
        // mana.
        NetworkRegistry.handleFromClient(player, new CrossCastRequestPayload(hand, CrossCastRequestPayload.Action.CAST,
                0, id, fingerprint, hint));
        example.server.runAllTasks();
    }

    /**
     * A click sends the held main-hand carrier's fingerprint and an aim-only hint built from the
     * player's current rotation and dimension.
     */
    static void click(ServerPlayer player, UUID id) {
        request(player, InteractionHand.MAIN_HAND, id, CarrierFingerprint.of(player.getMainHandItem(),
                player.level().registryAccess()), CastTargetHint.aimOnly(player.getYRot(), player.getXRot(),
                player.level().dimension().location()));
    }

    /**
     * Dirt goes at y 1, z 2 in the player's column, two blocks ahead of a player at (x, 0, 0), and
     * the player is aimed at its centre; calling it again refills the same spot.
     */
    static BlockPos dirt(ServerPlayer player) {
        BlockPos front = BlockPos.containing(player.getX(), 1, 2);
        example.overworld.setBlockAndUpdate(front, Blocks.DIRT.defaultBlockState());
        aim(player, Vec3.atCenterOf(front));
        return front;
    }

    static double arsMana(ServerPlayer player) {
        return CapabilityRegistry.getMana(player).getCurrentMana();
    }

    /** The translation key of the last chat or action-bar line the player was sent. */
    static String lastMessage(ServerPlayer player) {
        return player.connection.sent().stream().filter(ClientboundSystemChatPacket.class::isInstance)
                .map(sent -> ((ClientboundSystemChatPacket) sent).content().getContents())
                .filter(TranslatableContents.class::isInstance)
                .map(contents -> ((TranslatableContents) contents).getKey()).reduce((first, last) -> last).orElse("");
    }

    /**
     * An empty string means no stored school, the state "auto" leaves behind.
     */
    static String school(ItemStack carrier) {
        return CrossModSpellComponents.get(carrier).spells().get(0).school().orElse("");
    }

    @Test
    void exportPutsTheHeldBooksSpellOnAScrollOfTheChosenSchool() {
        ServerPlayer player = example.player;
        // The inventory is emptied so the only carrier found afterwards is the exported one.
        player.getInventory().clearContent();
        ItemStack book = new ItemStack(ItemsRegistry.NOVICE_SPELLBOOK.get());
        new SpellCaster().setSpell(spell(MethodTouch.INSTANCE, EffectBreak.INSTANCE)).saveToStack(book);
        player.setItemInHand(InteractionHand.MAIN_HAND, book);

        // An uninstalled school makes the command return 0 and no carrier is made.
        assertEquals(0, example.run("ans export_to_irons_scroll removed_addon:aqua"));
        assertTrue(player.getInventory().items.stream().noneMatch(CrossModSpellComponents::has));

        assertEquals(1, example.run("ans export_to_irons_scroll " + ICE));
        ItemStack scroll = player.getInventory().items.stream().filter(CrossModSpellComponents::has).findFirst().orElseThrow();
        assertTrue(scroll.getItem() instanceof Scroll && ArsSpellExportUtil.isScrollCarrier(scroll));
        assertEquals(ICE, school(scroll));
        // Decoding the stored tag gives back the book's two parts in the same order.
        assertEquals(List.of(MethodTouch.INSTANCE, EffectBreak.INSTANCE), CrossCastingHandler.decodeArsSpell(
                CrossModSpellComponents.get(scroll).spells().get(0).arsSpellTag().orElseThrow()).unsafeList());

        // With no room left, the scroll is dropped at the player's feet, as the game's give does.
        player.getInventory().items.replaceAll(stack -> stack == book ? book : new ItemStack(Items.PAPER, 64));
        assertEquals(1, example.run("ans export_to_irons_scroll " + ICE));
        // The search box reaches one block around the player, where the dropped scroll lands.
        assertEquals(1, example.overworld.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(1.0),
                item -> CrossModSpellComponents.has(item.getItem())).size());
    }

    @Test
    void schoolSetRewritesTheHeldCarriersSchoolOnlyWhenTheSchoolMayBeChosen() {
        ServerPlayer player = example.player;
        // A freshly created carrier has no stored school.
        ItemStack carrier = ArsSpellExportUtil.createIronsScrollCarrier(spell(MethodTouch.INSTANCE, EffectBreak.INSTANCE));
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

        assertEquals(1, example.run("ans school set " + FIRE));
        assertEquals(FIRE, school(carrier));
        // A refused school leaves the stored one as it was.
        assertEquals(0, example.run("ans school set removed_addon:aqua"));
        assertEquals(FIRE, school(carrier));
        assertEquals(1, example.run("ans school set auto"));
        assertEquals("", school(carrier));

        // The finally block restores the flag even when an assertion fails, since later tests
        // depend on it.
        AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE.set(false);
        try {
            assertEquals(0, example.run("ans school set " + ICE));
            assertEquals("", school(carrier));
        } finally {
            AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE.set(true);
        }
    }

    @Test
    void schoolChoicesAreNormalizedBeforeTheyAreChecked() {
        // Spaces and case are dropped and a bare name gets the irons_spellbooks namespace, so "
        // Fire " is accepted as FIRE.
        assertEquals(SpellSchoolChoice.Verdict.ACCEPTED, SpellSchoolChoice.check(" Fire "));
        assertEquals(FIRE, SpellSchoolChoice.normalize(" Fire "));
        assertEquals(SpellSchoolChoice.Verdict.AUTOMATIC, SpellSchoolChoice.check(" AUTO "));
        assertEquals(SpellSchoolChoice.Verdict.MALFORMED, SpellSchoolChoice.check("not a school!"));
        // A well-formed id in the ars_n_spells namespace counts as malformed, while a bare
        // "generic" counts as not installed.
        assertEquals(SpellSchoolChoice.Verdict.MALFORMED, SpellSchoolChoice.check("ars_n_spells:generic"));
        assertEquals(SpellSchoolChoice.Verdict.NOT_INSTALLED, SpellSchoolChoice.check("generic"));
    }

    @Test
    void aCastRequestReadsBackAsItWasWritten() {
        // Off hand, a non-zero value and a block hint with every field set, so any field the codec
        // drops or misreads breaks equality.
        CrossCastRequestPayload sent = new CrossCastRequestPayload(InteractionHand.OFF_HAND,
                CrossCastRequestPayload.Action.CAST, 2, UUID.randomUUID(), "f".repeat(64), CastTargetHint.block(10.0F,
                        -20.0F, Level.OVERWORLD.location(), new BlockPos(1, 2, 3), Direction.NORTH, new Vec3(1.5, 2.5, 3.0)));
        // No registry access is given, so these fields must encode and decode without registries.
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        CrossCastRequestPayload.STREAM_CODEC.encode(wire, sent);
        assertEquals(sent, CrossCastRequestPayload.STREAM_CODEC.decode(wire));
    }

    @Test
    void aClickWithATouchBreakScrollBreaksTheDirtOnceKeepsTheScrollAndPaysItsPrice() {
        ServerPlayer player = caster("Breaker", 0);
        ItemStack scroll = ArsSpellExportUtil.createIronsScrollCarrier(spell(MethodTouch.INSTANCE, EffectBreak.INSTANCE));
        player.setItemInHand(InteractionHand.MAIN_HAND, scroll);
        BlockPos front = dirt(player);

        // The click's own interaction events keep the scroll's item use out of the way and cast nothing.
        PlayerInteractEvent.RightClickBlock onBlock = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, front, new BlockHitResult(Vec3.atCenterOf(front), Direction.WEST, front, false)));
        // The block event allows the block's use but denies the item's use, and the item event is
        // cancelled; the dirt still standing shows neither event cast.
        assertTrue(onBlock.getUseItem().isFalse() && !onBlock.getUseBlock().isFalse());
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled());
        assertFalse(example.overworld.getBlockState(front).isAir());

        click(player, UUID.randomUUID());
        assertTrue(example.overworld.getBlockState(front).isAir());
        // Same stack object and count 1: casting from the scroll does not use it up.
        assertTrue(scroll.getCount() == 1 && player.getMainHandItem() == scroll && CrossModSpellComponents.has(scroll));
        // Touch 5 and Break 10, at cross_cast_cost_multiplier 1.
        assertEquals(85.0, arsMana(player));

        // Multiplier 2 doubles the 15 to 30: 85 - 30 = 55.
        AnsConfig.CROSS_CAST_COST_MULTIPLIER.set(2.0);
        dirt(player);
        click(player, UUID.randomUUID());
        assertEquals(55.0, arsMana(player));
        AnsConfig.CROSS_CAST_COST_MULTIPLIER.set(1.0);
        // With scroll cost free, the dirt is still broken and mana stays at 55.
        AnsConfig.SCROLL_COST_MODE.set("free");
        dirt(player);
        click(player, UUID.randomUUID());
        AnsConfig.SCROLL_COST_MODE.set("normal");
        assertTrue(example.overworld.getBlockState(front).isAir());
        assertEquals(55.0, arsMana(player));
    }

    @Test
    void aRequestThatDoesNotMatchTheServersViewCastsNothing() {
        ServerPlayer player = caster("Refused", 10);
        // Plain paper works as a carrier once a cross spell is added to it.
        ItemStack carrier = new ItemStack(Items.PAPER);
        CrossCastingHandler.addCrossModSpell(carrier, spell(MethodTouch.INSTANCE, EffectBreak.INSTANCE));
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
        BlockPos front = dirt(player);
        String fingerprint = CarrierFingerprint.of(carrier, player.level().registryAccess());
        CastTargetHint aim = CastTargetHint.aimOnly(player.getYRot(), player.getXRot(), Level.OVERWORLD.location());

        // A fingerprint that does not match the held carrier is refused.
        request(player, InteractionHand.MAIN_HAND, UUID.randomUUID(), "0".repeat(64), aim);
        // A hint from another dimension is refused with the wrong-dimension message.
        request(player, InteractionHand.MAIN_HAND, UUID.randomUUID(), fingerprint,
                CastTargetHint.aimOnly(player.getYRot(), player.getXRot(), ResourceLocation.withDefaultNamespace("the_nether")));
        assertEquals("message.ars_n_spells.cast.target.wrong_dimension", lastMessage(player));
        // A request from a dead player is refused.
        player.setHealth(0.0F);
        request(player, InteractionHand.MAIN_HAND, UUID.randomUUID(), fingerprint, aim);
        player.setHealth(player.getMaxHealth());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, carrier);
        request(player, InteractionHand.OFF_HAND, UUID.randomUUID(), fingerprint, aim);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
        // None of the four requests above broke the dirt.
        assertFalse(example.overworld.getBlockState(front).isAir());
        // A claim on a block off the eye's ray is dropped for the server's own pick.
        BlockPos aside = front.offset(3, 0, 0);
        example.overworld.setBlockAndUpdate(aside, Blocks.DIRT.defaultBlockState());
        UUID once = UUID.randomUUID();
        request(player, InteractionHand.MAIN_HAND, once, fingerprint, CastTargetHint.block(player.getYRot(),
                player.getXRot(), Level.OVERWORLD.location(), aside, Direction.UP, Vec3.atCenterOf(aside)));
        assertFalse(example.overworld.getBlockState(aside).isAir());
        assertTrue(example.overworld.getBlockState(front).isAir());
        assertEquals(85.0, arsMana(player));

        // The same request id again is a replay; a Touch with nothing in reach is refused, unpaid.
        dirt(player);
        // Reusing the id that was already cast counts as a replay, so the refilled dirt stays.
        request(player, InteractionHand.MAIN_HAND, once, fingerprint, aim);
        assertFalse(example.overworld.getBlockState(front).isAir());
        // Aiming 30 blocks straight up leaves nothing in reach, so the refusal costs nothing and
        // mana stays at 85.
        aim(player, player.getEyePosition().add(0, 30, 0));
        click(player, UUID.randomUUID());
        assertEquals("message.ars_n_spells.cast.target.none", lastMessage(player));
        assertEquals(85.0, arsMana(player));
    }

    @Test
    void aClaimOnACreatureWithinArsReachThatTheServersRayJustMissesIsTracedAgainAndHit() {
        ServerPlayer player = caster("Reacher", 15);
        Pig pig = EntityType.PIG.create(example.overworld);
        // The player stands at (15, 0, 0) and the pig at (17, 0, 15); the aim runs straight along
        // +z at the player's x, passing two blocks beside the pig.
        pig.setPos(player.getX() + 2, 0, 15);
        example.overworld.addFreshEntity(pig);
        aim(player, new Vec3(player.getX(), pig.getBoundingBox().getCenter().y, 15));
        ItemStack carrier = ArsSpellExportUtil.createIronsScrollCarrier(spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE));
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
        request(player, InteractionHand.MAIN_HAND, UUID.randomUUID(), CarrierFingerprint.of(carrier,
                player.level().registryAccess()), CastTargetHint.entity(player.getYRot(), player.getXRot(),
                Level.OVERWORLD.location(), pig.getId(), pig.getBoundingBox().getCenter()));
        // The pig is removed from the level first; its health is still read off the object.
        pig.discard();
        assertTrue(pig.getHealth() < pig.getMaxHealth());
    }

    @Test
    void anIronsSpellOnACarrierIsCastOnlyWhenIronsStillRegistersIt() {
        ServerPlayer player = caster("Ironist", 20);
        // An unknown namespace, Iron's "none" and Iron's "heal": only heal may cast.
        for (String id : new String[] {"audit_missing:spell", "irons_spellbooks:none", "irons_spellbooks:heal"}) {
            CrossModSpell entry = new CrossModSpell(ResourceLocation.parse(id), 1, CrossSpellType.IRONS_SPELLBOOKS.name(),
                    Optional.empty(), Optional.empty(), -1, Optional.empty(), Optional.empty(), Optional.empty(), new CompoundTag());
            ItemStack carrier = new ItemStack(Items.PAPER);
            carrier.set(ModDataComponents.CROSS_SPELLS.get(), new CrossModSpellList(List.of(entry)));
            player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
            // Health starts at 10, so a heal shows as health above 10.
            player.setHealth(10.0F);
            boolean cast = CrossCastingHandler.serverHandleCast(player, carrier, InteractionHand.MAIN_HAND,
                    CrossCastRequestPayload.Action.CAST, UUID.randomUUID());
            assertEquals(id.endsWith("heal"), cast, id);
            assertEquals(id.endsWith("heal"), player.getHealth() > 10.0F, id);
            // The carrier's entry is the same whether or not it cast.
            assertEquals(List.of(entry), CrossModSpellComponents.get(carrier).spells());
            if (!cast) assertEquals("message.ars_n_spells.crosscast.invalid.iron_unresolved", lastMessage(player));
        }
    }

    /** How much a Projectile carrier's hit takes off a fresh pig in front of the player. */
    static float hit(ServerPlayer player, Spell spell, String school) {
        Pig pig = EntityType.PIG.create(example.overworld);
        pig.setPos(player.getX(), 0, 3);
        example.overworld.addFreshEntity(pig);
        aim(player, pig.getBoundingBox().getCenter());
        ItemStack carrier = ArsSpellExportUtil.createIronsScrollCarrier(spell);
        // Entry 0's school is set to the given one; null leaves it on automatic, the baseline the
        // scaling test compares against.
        carrier.set(ModDataComponents.CROSS_SPELLS.get(), CrossModSpellComponents.withEntrySchool(
                CrossModSpellComponents.get(carrier), 0, school));
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
        click(player, UUID.randomUUID());
        // Six server ticks let the projectile reach the pig three blocks away before the damage is
        // read.
        for (int i = 0; i < 6; i++) example.server.tickServer();
        pig.discard();
        // Damage taken is maximum health minus health left.
        return pig.getMaxHealth() - pig.getHealth();
    }

    @Test
    void aChosenSchoolScalesArsDamageByThatSchoolsSpellPowerAlone() {
        ServerPlayer player = caster("Scaler", 30);
        player.setGameMode(GameType.CREATIVE);
        // Ice power 2.0 and fire power 1.5, so a chosen ice school should double the base hit and
        // fire's value should play no part.
        player.getAttribute(IronsSchoolAttributes.power(ICE)).setBaseValue(2.0);
        player.getAttribute(IronsSchoolAttributes.power(FIRE)).setBaseValue(1.5);
        Spell harm = spell(MethodProjectile.INSTANCE, EffectHarm.INSTANCE);
        float automatic = hit(player, harm, null);
        assertTrue(automatic > 0.0F);
        // With ice chosen, only ice's 2.0 counts, giving exactly twice the automatic hit.
        assertEquals(2.0F * automatic, hit(player, harm, ICE));

        // Automatic takes the strongest of the glyphs' schools under max, the first effect's under primary.
        player.getAttribute(IronsSchoolAttributes.power("irons_spellbooks:nature")).setBaseValue(2.0);
        Spell harmBreak = spell(MethodProjectile.INSTANCE, EffectHarm.INSTANCE, EffectBreak.INSTANCE);
        // With nature's power at 2.0, the Harm and Break spell's automatic hit is twice the base
        // under max.
        assertEquals(2.0F * automatic, hit(player, harmBreak, null));
        AnsConfig.MULTI_SCHOOL_POWER_POLICY.set("primary");
        // Under primary only the first effect's school counts, so the same spell falls back to the
        // base hit; max is restored after.
        assertEquals(automatic, hit(player, harmBreak, null));
        AnsConfig.MULTI_SCHOOL_POWER_POLICY.set("max");

        // While choices are off, a stored school casts as Automatic.
        AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE.set(false);
        // The finally block restores the flag even when the assertion fails.
        try {
            assertEquals(automatic, hit(player, harm, ICE));
        } finally {
            AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE.set(true);
        }
    }
}
