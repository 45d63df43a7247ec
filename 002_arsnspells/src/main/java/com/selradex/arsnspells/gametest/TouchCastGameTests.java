package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectLight;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.bridge.NativeManaAccess;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.network.CarrierFingerprint;
import com.selradex.arsnspells.network.CrossCastRequestPayload;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.target.CastTargetHint;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end checks that "Touch" spells cast from cross-mod carriers land on the block or entity
 * in front of the caster, rather than on the caster themselves.
 *
 * <p>Besides the successful casts, the suite covers misses (refused without a cast or a charge),
 * forged or invalid client hints and payloads (refused), and overlapping interaction events for
 * one click (exactly one cast).
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class TouchCastGameTests {

    /** Where each caster stands, relative to the structure. */
    private static final Vec3 STAND = new Vec3(1.5, 2.0, 2.5);

    /** The block in front of the caster that Touch casts aim at. */
    private static final BlockPos FRONT = new BlockPos(3, 3, 2);

    /** Where a target pig is spawned, in front of the caster. */
    private static final Vec3 TARGET = new Vec3(3.5, 2.0, 2.5);

    private TouchCastGameTests() {
    }

    // ==================================================================================
    // Real-item loop. The scroll is produced by the Spell Loom's own export path, never
    // hand-built.
    // ==================================================================================

    /**
     * An exported scroll, cast with Touch + Break, breaks the block in front of the caster.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void ironsLoaded_exportedScroll_touchBreak_breaksTheBlockInFront(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        // Built through the export path itself, so a broken export fails here rather than casting
        // from a hand-made item.
        ItemStack scroll = ArsSpellExportUtil.createIronsScrollCarrier(touchBreak());
        helper.assertTrue(!scroll.isEmpty(),
                "the Spell Loom export must produce a real Iron's scroll carrier");

        ServerPlayer player = caster(helper, "touch_scroll");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        request(player, scroll, hintAt(player));

        // Checked in the same tick as the request, so the cast must have resolved by the time the
        // server handler returns.
        helper.assertBlockPresent(Blocks.AIR, FRONT);
        // Reusable: the cast neither consumes nor blanks the carrier.
        helper.assertTrue(scroll.getCount() == 1 && CrossModSpellComponents.has(scroll),
                "an exported carrier is reusable: the cast must not consume or blank it");
        helper.succeed();
    }

    /** A Touch + Harm scroll hurts the mob standing in front of the caster. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void ironsLoaded_exportedScroll_touchHarm_hurtsTheLivingTarget(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ItemStack scroll = ArsSpellExportUtil.createIronsScrollCarrier(
                new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE));

        ServerPlayer player = caster(helper, "touch_scroll_harm");
        Pig pig = pig(helper, TARGET);
        float before = pig.getHealth();
        aim(player, pig.getBoundingBox().getCenter());

        request(player, scroll, hintAt(player));

        helper.assertTrue(pig.getHealth() < before, "Touch -> Harm from an exported scroll must hurt "
                + "the pig in front; " + before + " -> " + pig.getHealth());
        helper.succeed();
    }

    // ==================================================================================
    // Generic carrier: a plain item carrying a cross-mod spell.
    // ==================================================================================

    /** Touch + Break from a generic carrier breaks the block in front. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void genericCarrier_touchBreak_breaksTheBlockInFront(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_generic");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        request(player, carrier(touchBreak()), hintAt(player));

        helper.assertBlockPresent(Blocks.AIR, FRONT);
        helper.succeed();
    }

    /**
     * The same cast without the client's hint: the server's own look-ray resolves the block.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void genericCarrier_touchBreak_withoutHint_usesTheServerPick(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_nohint");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        // No hint at all, so the block can only come from the server's own look ray.
        request(player, carrier(touchBreak()), CastTargetHint.ABSENT);

        helper.assertBlockPresent(Blocks.AIR, FRONT);
        helper.succeed();
    }

    /**
     * Touch + Harm from a generic carrier hurts the living entity in front; this runs without
     * Iron's being loaded.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void genericCarrier_touchHarm_hurtsTheLivingTarget(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_harm");
        Pig pig = pig(helper, TARGET);
        float before = pig.getHealth();
        aim(player, pig.getBoundingBox().getCenter());

        request(player, carrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE)), hintAt(player));

        helper.assertTrue(pig.getHealth() < before, "Touch -> Harm cast from a carrier must hurt the "
                + "living target in front of the caster; health " + before + " -> " + pig.getHealth());
        helper.succeed();
    }

    // ==================================================================================
    // Native controls: the vanilla Ars casting path these carrier casts must agree with.
    // ==================================================================================

    /** A native spellbook cast with Touch + Break breaks the same block. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void control_nativeArsSpellbook_touchBreak_breaksTheBlock(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_native");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        ItemStack book = new ItemStack(ItemsRegistry.CREATIVE_SPELLBOOK.get());
        SpellCasterRegistry.from(book).setSpell(touchBreak()).saveToStack(book);
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Cast directly through the native caster, with no payload or hint, as the reference
        // result.
        SpellCasterRegistry.from(book).castSpell(player.level(), player, InteractionHand.MAIN_HAND, null);

        helper.assertBlockPresent(Blocks.AIR, FRONT);
        helper.succeed();
    }

    /** Self -> Heal still resolves on the caster and leaves the block in front alone. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void control_selfHeal_stillResolvesOnTheCaster(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_self");
        // Below full health, so a heal is observable as an increase.
        player.setHealth(10.0F);
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        request(player, carrier(new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE)), hintAt(player));

        helper.assertTrue(player.getHealth() > 10.0F, "Self -> Heal must still heal the caster");
        // Self must not also touch the aimed block.
        helper.assertBlockPresent(Blocks.DIRT, FRONT);
        helper.succeed();
    }

    /**
     * Projectile casts must still launch a projectile rather than touching the block in front.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void control_projectileHarm_stillLaunchesAProjectile(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_proj");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        // Counts before and after instead of asserting an absolute number, so projectiles already
        // inside the 6-block box do not affect the result.
        AABB around = new AABB(player.position(), player.position()).inflate(6.0D);
        int before = helper.getLevel().getEntitiesOfClass(Projectile.class, around).size();

        request(player, carrier(new Spell(MethodProjectile.INSTANCE, EffectHarm.INSTANCE)), hintAt(player));

        int after = helper.getLevel().getEntitiesOfClass(Projectile.class, around).size();
        helper.assertTrue(after > before, "Projectile -> Harm must launch an Ars projectile (" + before
                + " -> " + after + ")");
        helper.assertBlockPresent(Blocks.DIRT, FRONT);
        helper.succeed();
    }

    // ==================================================================================
    // Miss handling. A try that resolves nothing must be refused whole.
    // ==================================================================================

    /** With nothing in reach a Touch is refused, and the attempt is not charged. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void touchMiss_isRefusedWithoutCastOrPayment(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_miss");
        // Creative is the caster default; survival with full pools makes any charge visible in
        // pools().
        survival(player);
        openSky(helper);
        // Look straight up into the cleared column.
        aim(player, player.getEyePosition().add(0.0D, 30.0D, 0.0D));

        // Sums Ars mana and, when Iron's is loaded, Iron's mana, so a charge to either pool moves
        // the total.
        double before = pools(player);
        int casts = SpellCastCounter.count(player.getUUID(),
                () -> request(player, carrier(touchBreak()), hintAt(player)));

        helper.assertTrue(casts == 0, "a Touch with nothing in reach must not start a cast; casts=" + casts);
        // Compared with a small tolerance rather than equality, since the pools are floating-point
        // values.
        helper.assertTrue(Math.abs(pools(player) - before) < 0.001, "a refused Touch must not charge; "
                + before + " -> " + pools(player));
        helper.succeed();
    }

    /** A block high above the caster is out of Touch reach and survives. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void touchOutOfReach_doesNotBreakTheBlock(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_far");
        openSky(helper);
        // Inside the cleared column, about 6.9 blocks above the eye (y 3.62 to the block centre at
        // 10.5), beyond what the test treats as Touch reach.
        BlockPos high = new BlockPos(1, 10, 2);
        helper.setBlock(high, Blocks.DIRT);
        aimAtBlock(helper, player, high);

        request(player, carrier(touchBreak()), hintAt(player));

        helper.assertBlockPresent(Blocks.DIRT, high);
        // Puts back the air that openSky left in the column.
        helper.setBlock(high, Blocks.AIR);
        helper.succeed();
    }

    /** A wall between caster and pig refuses the touch, even when the client claims the pig. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void touchObstructedEntity_isNotHurt(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_wall");
        // At x 0.5 the eye is behind the stone at x 2. The two stones at y 2 and 3 block the line
        // to the pig's centre: the line drops from about y 3.62 to 2.45 and crosses x 2..3 at
        // roughly y 3.0 to 2.7.
        player.moveTo(helper.absoluteVec(new Vec3(0.5, 2.0, 2.5)));
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 3, 2), Blocks.STONE);

        Pig pig = pig(helper, TARGET);
        float before = pig.getHealth();
        aim(player, pig.getBoundingBox().getCenter());

        // The hint claims the pig behind the wall.
        request(player, carrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE)),
                CastTargetHint.entity(player.getYRot(), player.getXRot(), dim(player), pig.getId(),
                        pig.getBoundingBox().getCenter()));

        helper.assertTrue(pig.getHealth() == before,
                "a pig behind a wall must not be touched, even when the client claims it");
        helper.succeed();
    }

    /**
     * Sensitive is what makes Touch fire into empty space, as the base Ars spellbook does: with it,
     * a Touch that resolves nothing still casts at the end of its reach, and Light places a light
     * there. Without it the same Touch in the same direction is refused and places nothing.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void touchSensitive_resolvesInAir_whereAPlainTouchIsRefused(GameTestHelper helper) {
        ServerPlayer plain = caster(helper, "touch_air_plain");
        openSky(helper);
        aim(plain, plain.getEyePosition().add(0.0D, 30.0D, 0.0D));

        // The plain cast is checked before the sensitive caster casts. Both look up the same
        // column and are checked against the same box, so a light from the second cast would hide
        // a failure of the first.
        request(plain, carrier(new Spell(MethodTouch.INSTANCE, EffectLight.INSTANCE)), hintAt(plain));

        // Spans 1.5 blocks around the eye and 6 more upward. With the eye at about relative y
        // 3.62, it covers y 2.12 to 11.12 over the cleared column.
        AABB above = new AABB(plain.getEyePosition(), plain.getEyePosition()).inflate(1.5D).expandTowards(0, 6, 0);
        helper.assertTrue(countLights(helper, above) == 0,
                "a plain Touch into air must be refused, placing nothing");

        // Stands at the same STAND as the plain caster, so the light, if placed, falls inside the
        // same box.
        ServerPlayer sensitive = caster(helper, "touch_air_sens");
        aim(sensitive, sensitive.getEyePosition().add(0.0D, 30.0D, 0.0D));

        request(sensitive,
                carrier(new Spell(MethodTouch.INSTANCE, AugmentSensitive.INSTANCE, EffectLight.INSTANCE)),
                hintAt(sensitive));

        helper.assertTrue(countLights(helper, above) > 0,
                "Touch + Sensitive must resolve at the end of its reach in air, as an Ars spellbook does, "
                        + "and Light must place a light there");
        clearLights(helper, above);
        helper.succeed();
    }

    // ==================================================================================
    // Iron's casting paths for a bound book: wheel hotkey, staff right-click and Curios.
    // ==================================================================================

    /** A wheel-slot Touch cast from a bound Iron's book breaks the block in front. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void ironsLoaded_wheelHotkey_touchBreak_breaksTheBlock(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ItemStack book = boundBook(helper, touchBreak(), "Touch Wheel");

        ServerPlayer player = caster(helper, "touch_wheel");
        IronsProxyCastDriver.resetCastingState(player);
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        helper.assertTrue(IronsProxyCastDriver.hotkeyCast(player, book, IronsProxyCastDriver.proxySlotIndex(book, 1)),
                "Iron's must start the wheel cast of the bound Touch spell");
        helper.assertBlockPresent(Blocks.AIR, FRONT);
        helper.succeed();
    }

    /** A staff right-click cast of a bound Touch + Harm hurts the pig in front. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void ironsLoaded_staffRightClick_touchHarm_hurtsTheTarget(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ItemStack book = boundBook(helper, new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE), "Touch Staff");

        ServerPlayer player = caster(helper, "touch_staff");
        IronsProxyCastDriver.resetCastingState(player);
        Pig pig = pig(helper, TARGET);
        float before = pig.getHealth();
        aim(player, pig.getBoundingBox().getCenter());

        helper.assertTrue(IronsProxyCastDriver.castViaStaffRightClick(player, book,
                IronsProxyCastDriver.proxySlotIndex(book, 1), IronsProxyCastDriver.staff()),
                "Iron's must start the staff cast of the bound Touch spell");
        helper.assertTrue(pig.getHealth() < before, "a staff cast of a bound Touch -> Harm must hurt "
                + "the pig; " + before + " -> " + pig.getHealth());
        helper.succeed();
    }

    /** A Curios-held bound book casts Touch + Break through the hotkey. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void ironsLoaded_curiosBook_touchBreak_breaksTheBlock(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ItemStack book = boundBook(helper, touchBreak(), "Touch Curios");

        ServerPlayer player = caster(helper, "touch_curios");
        IronsProxyCastDriver.resetCastingState(player);
        // Empties the main hand so the book can be reached only through the Curios slot.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        IronsProxyCastDriver.equipSpellbook(player, book);
        helper.assertTrue(IronsProxyCastDriver.hotkeyCast(player, book,
                IronsProxyCastDriver.proxySlotIndex(book, 1)),
                "Iron's must start the hotkey cast from the Curios book");
        helper.assertBlockPresent(Blocks.AIR, FRONT);
        helper.succeed();
    }

    /**
     * A wheel Touch that resolves nothing must not start the wheel slot's cooldown.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void ironsLoaded_wheelTouchMiss_startsNoProxyCooldown(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ItemStack book = boundBook(helper, touchBreak(), "Touch Wheel Miss");

        ServerPlayer player = caster(helper, "touch_wheel_miss");
        player.setGameMode(GameType.SURVIVAL);
        IronsProxyCastDriver.resetCastingState(player);
        openSky(helper);
        aim(player, player.getEyePosition().add(0.0D, 30.0D, 0.0D));

        // The return value is ignored; a miss may or may not report a started cast. Only the
        // cooldown matters here.
        IronsProxyCastDriver.hotkeyCast(player, book, IronsProxyCastDriver.proxySlotIndex(book, 1));

        // The cooldown id carries the same 1 passed to proxySlotIndex above.
        helper.assertTrue(!IronsProxyCastDriver.onNativeCooldown(player, "ars_n_spells:ars_cross_1"),
                "a Touch miss is not a successful cast and must not start the wheel slot's cooldown");
        helper.succeed();
    }

    /**
     * For one entity click the bridge sees the specific entity interaction, the generic entity
     * interaction, the item right-click and the carrier request. Together they must produce
     * exactly one cast.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void eventOverlap_entityClick_castsExactlyOnce(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_overlap_e");
        Pig pig = pig(helper, TARGET);
        aim(player, pig.getBoundingBox().getCenter());

        ItemStack carrier = carrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE));
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
        float before = pig.getHealth();

        int casts = SpellCastCounter.count(player.getUUID(), () -> {
            // The four deliveries of one click come in this order; together they must still yield
            // one cast.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player,
                    InteractionHand.MAIN_HAND, pig, pig.getBoundingBox().getCenter().subtract(pig.position())));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, pig));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
            request(player, carrier, hintAt(player));
        });

        helper.assertTrue(casts == 1, "one entity click must be exactly one cast; got " + casts);
        helper.assertTrue(pig.getHealth() < before, "and that cast must hurt the pig");
        helper.succeed();
    }

    /**
     * One Touch click on a block: the block click, the item right-click and the carrier request
     * must produce exactly one cast. The carrier's own use-on is suppressed, while the block's
     * own interaction is not.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void eventOverlap_blockClick_castsExactlyOnce_andSuppressesTheCarrierUseOn(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_overlap_b");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        ItemStack carrier = carrier(touchBreak());
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
        // A hit on the block's west face at its centre, which is the face turned toward a caster
        // standing at lower x.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(helper.absolutePos(FRONT)),
                Direction.WEST, helper.absolutePos(FRONT), false);
        PlayerInteractEvent.RightClickBlock blockEvent = new PlayerInteractEvent.RightClickBlock(player,
                InteractionHand.MAIN_HAND, helper.absolutePos(FRONT), hit);

        int casts = SpellCastCounter.count(player.getUUID(), () -> {
            NeoForge.EVENT_BUS.post(blockEvent);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
            request(player, carrier, hintAt(player));
        });

        helper.assertTrue(casts == 1, "one block click must be exactly one cast; got " + casts);
        // getUseItem is a tri-state: false means the carrier's use-on was denied. The block's own
        // use must not be denied.
        helper.assertTrue(blockEvent.getUseItem().isFalse(),
                "a carrier's own use-on must give way to the cast");
        helper.assertTrue(!blockEvent.getUseBlock().isFalse(),
                "the block's own interaction must keep precedence");
        helper.assertBlockPresent(Blocks.AIR, FRONT);
        helper.succeed();
    }

    // ==================================================================================
    // Refusals through the real payload envelope.
    // ==================================================================================

    /** A replayed request id is ignored, and the first cast still happens. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void duplicateRequestId_castsOnce(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_dup");
        Pig pig = pig(helper, TARGET);
        aim(player, pig.getBoundingBox().getCenter());
        ItemStack carrier = carrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE));
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

        UUID id = UUID.randomUUID();
        int casts = SpellCastCounter.count(player.getUUID(), () -> {
            // The same id is sent twice; the first must still cast, the second must be dropped.
            send(player, carrier, id, hintAt(player));
            send(player, carrier, id, hintAt(player));
        });
        helper.assertTrue(casts == 1, "a replayed request id must be ignored; casts=" + casts);
        helper.succeed();
    }

    /**
     * Requests with fresh ids are bounded by the configured network request burst.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void freshIdSpam_isBoundedByTheBurst(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_spam");
        // Looks down and ahead; Self ignores the aim, but the hint still carries a real rotation.
        aim(player, player.getEyePosition().add(0.0D, -1.0D, 2.0D));
        // Self -> Heal casts without needing a target, so every accepted request becomes a cast
        // and the count reflects only the burst limit.
        ItemStack carrier = carrier(new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE));
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

        int burst = AnsConfig.NETWORK_REQUEST_BURST.get();
        int casts = SpellCastCounter.count(player.getUUID(), () -> {
            // Ten more fresh ids than the burst allows, so the limit must actually cut requests
            // off for the assertion to hold.
            for (int i = 0; i < burst + 10; i++) {
                send(player, carrier, UUID.randomUUID(), hintAt(player));
            }
        });
        helper.assertTrue(casts <= burst, "fresh-id spam must be bounded by the burst of " + burst
                + "; casts=" + casts);
        helper.assertTrue(casts >= 1, "the first requests of a burst must still cast");
        helper.succeed();
    }

    /** A request whose fingerprint does not match the carrier in hand is refused. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void staleFingerprint_isRefused(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_stale");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);
        ItemStack carrier = carrier(touchBreak());
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

        CrossCastRequestPayload payload = new CrossCastRequestPayload(InteractionHand.MAIN_HAND,
                CrossCastRequestPayload.Action.CAST, 0, UUID.randomUUID(), "0".repeat(64), hintAt(player));
        CrossCastRequestPayload.handleOnServer(payload, GameTestPayloads.from(player));

        helper.assertBlockPresent(Blocks.DIRT, FRONT);
        helper.succeed();
    }

    /**
     * A forged claim on an entity out of reach never becomes a hit.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void forgedEntityClaim_cannotHitAnUnreachableEntity(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_forge_e");
        // Off to the side and high up, nowhere near the eye ray.
        Pig far = pig(helper, new Vec3(3.5, 2.0, 0.5));
        // Moved 12 blocks up to about y 14, and standing at z 0.5 while the ray runs along z 2.5,
        // so it is nowhere near the ray.
        far.moveTo(far.getX(), far.getY() + 12.0D, far.getZ());
        float before = far.getHealth();
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        request(player, carrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE)),
                CastTargetHint.entity(player.getYRot(), player.getXRot(), dim(player), far.getId(), far.position()));

        helper.assertTrue(far.getHealth() == before, "a forged entity claim must never become a hit");
        helper.succeed();
    }

    /**
     * A forged claim on a block that is not on the eye ray cannot break it.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void forgedBlockClaim_cannotBreakAnUnseenBlock(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_forge_b");
        // At z 4, off the ray from the eye to FRONT at z 2. Both blocks are dirt, so only the
        // claimed one can be affected by the forged hint.
        BlockPos claimed = new BlockPos(1, 2, 4);
        helper.setBlock(claimed, Blocks.DIRT);
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        BlockPos abs = helper.absolutePos(claimed);
        request(player, carrier(touchBreak()),
                CastTargetHint.block(player.getYRot(), player.getXRot(), dim(player), abs, Direction.UP,
                        Vec3.atCenterOf(abs)));

        helper.assertBlockPresent(Blocks.DIRT, claimed);
        helper.succeed();
    }

    /** A hint naming another dimension is refused. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void wrongDimensionClaim_isRefused(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_dim");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        request(player, carrier(touchBreak()), CastTargetHint.aimOnly(player.getYRot(), player.getXRot(),
                ResourceLocation.withDefaultNamespace("the_nether")));

        helper.assertBlockPresent(Blocks.DIRT, FRONT);
        helper.succeed();
    }

    /** A claim into an unloaded chunk is never loaded and never acted on. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void unloadedTargetClaim_isNotTouched(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_unloaded");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);

        // 100,000 blocks away on x and z, far outside the chunks around the test structure.
        BlockPos unloaded = player.blockPosition().offset(100_000, 0, 100_000);
        // Recorded first so the assertion checks only that the request did not change it, whatever
        // the level already had loaded.
        boolean loadedBefore = player.level().isLoaded(unloaded);

        request(player, carrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE)),
                CastTargetHint.block(player.getYRot(), player.getXRot(), dim(player), unloaded, Direction.UP,
                        Vec3.atCenterOf(unloaded)));

        // Only the loaded state is compared; the hint names a block, but the spell is Harm, so the
        // check is about loading, not breaking.
        helper.assertTrue(player.level().isLoaded(unloaded) == loadedBefore,
                "a claim must never load a chunk");
        helper.assertBlockPresent(Blocks.DIRT, FRONT);
        helper.succeed();
    }

    /** A request for the off-hand carrier is refused. */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void handMismatch_isRefused(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_hand");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);
        ItemStack carrier = carrier(touchBreak());
        // Only the off hand holds the carrier; caster() left the main hand empty.
        player.setItemInHand(InteractionHand.OFF_HAND, carrier);

        CrossCastRequestPayload payload = new CrossCastRequestPayload(InteractionHand.OFF_HAND,
                CrossCastRequestPayload.Action.CAST, 0, UUID.randomUUID(),
                CarrierFingerprint.of(carrier, player.level().registryAccess()), hintAt(player));
        CrossCastRequestPayload.handleOnServer(payload, GameTestPayloads.from(player));

        helper.assertBlockPresent(Blocks.DIRT, FRONT);
        helper.succeed();
    }

    /**
     * A request from a dead sender must not cast.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void deadSender_isRefused(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_dead");
        helper.setBlock(FRONT, Blocks.DIRT);
        aimAtBlock(helper, player, FRONT);
        ItemStack carrier = carrier(touchBreak());
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

        // The sender is dead only while this one request is handled.
        player.setHealth(0.0F);
        send(player, carrier, UUID.randomUUID(), hintAt(player));
        // Restored straight after the send, before the tick can process the death, so the player
        // is dead only during the request.
        player.setHealth(player.getMaxHealth());

        helper.assertBlockPresent(Blocks.DIRT, FRONT);
        helper.succeed();
    }

    /**
     * Two carriers, one per hand: a click casts once, and a request for the off-hand is refused.
     */
    @GameTest(template = "platform", batch = "ans_touch")
    public static void offhandCarrier_neverSendsASecondCast(GameTestHelper helper) {
        ServerPlayer player = caster(helper, "touch_offhand");
        Pig pig = pig(helper, TARGET);
        aim(player, pig.getBoundingBox().getCenter());

        ItemStack main = carrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE));
        ItemStack off = carrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE));
        player.setItemInHand(InteractionHand.MAIN_HAND, main);
        player.setItemInHand(InteractionHand.OFF_HAND, off);

        int casts = SpellCastCounter.count(player.getUUID(), () -> {
            request(player, main, hintAt(player));
            // Both off-hand deliveries come after the main-hand cast and must add nothing to the
            // count of one.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.OFF_HAND));
            CrossCastRequestPayload offhand = new CrossCastRequestPayload(InteractionHand.OFF_HAND,
                    CrossCastRequestPayload.Action.CAST, 0, UUID.randomUUID(),
                    CarrierFingerprint.of(off, player.level().registryAccess()), hintAt(player));
            CrossCastRequestPayload.handleOnServer(offhand, GameTestPayloads.from(player));
        });

        helper.assertTrue(casts == 1, "a carrier in each hand must still be one cast per click; casts=" + casts);
        helper.succeed();
    }

    // ==================================================================================
    // Fixtures.
    // ==================================================================================

    static Spell touchBreak() {
        return new Spell(MethodTouch.INSTANCE, EffectBreak.INSTANCE);
    }

    static ItemStack carrier(Spell spell) {
        // Plain paper: only the attached spell data makes it a carrier, so no mod-specific item is
        // needed.
        ItemStack carrier = new ItemStack(Items.PAPER);
        CrossCastingHandler.addCrossModSpell(carrier, spell);
        return carrier;
    }

    /** Binds {@code spell} to a fresh Iron's book through the bridge's own append helper. */
    private static ItemStack boundBook(GameTestHelper helper, Spell spell, String name) {
        ItemStack book = IronsTableDriver.freshBook();
        helper.assertTrue(!book.isEmpty(), "no Iron's spell book is registered despite Iron's being loaded");
        // The bridge's own encoding is used, so the book holds what the bridge would store.
        IronsBookBindingUtil.AppendResult result = IronsBookBindingUtil.appendArsSpellToBook(
                book, CrossCastingHandler.encodeArsSpell(spell), name, "water", "heart", -1);
        // wasAdded must hold; any other result is printed in the failure message.
        helper.assertTrue(result.wasAdded(), "binding " + name + " must ADD, got " + result);
        return book;
    }

    private static Pig pig(GameTestHelper helper, Vec3 at) {
        Pig pig = helper.spawn(EntityType.PIG, at);
        // No AI keeps the pig still between aim() and the cast. setInvulnerable(false) lets the
        // Harm damage register.
        pig.setNoAi(true);
        pig.setInvulnerable(false);
        return pig;
    }

    /** Named by the scenario, so no two tests in the batch share a profile. */
    static ServerPlayer caster(GameTestHelper helper, String scenario) {
        // Player names are capped at 16 characters, so longer scenario names are cut:
        // "touch_scroll_harm" (17) becomes "touch_scroll_har". The UUID below still hashes the
        // full scenario string, so two scenarios sharing a 16-character prefix keep distinct
        // profiles.
        String name = scenario.length() > 16 ? scenario.substring(0, 16) : scenario;
        ServerPlayer player = TestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.nameUUIDFromBytes(("ans_gametest/" + scenario).getBytes(StandardCharsets.UTF_8)),
                        name));
        player.moveTo(helper.absoluteVec(STAND));
        // Every test starts from empty hands, creative mode and full health, whatever state the
        // returned player had.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.setGameMode(GameType.CREATIVE);
        player.setHealth(player.getMaxHealth());
        return player;
    }

    /** Clears the column above the caster so an upward look finds nothing in reach. */
    private static void openSky(GameTestHelper helper) {
        // Clears relative (1, 4..12, 2), the column straight above STAND's block (1, 2, 2), so an
        // upward look finds nothing in those nine blocks.
        for (int y = 4; y <= 12; y++) {
            helper.setBlock(new BlockPos(1, y, 2), Blocks.AIR);
        }
    }

    /** Survival mode with generous mana pools, so a charge would be observable. */
    private static void survival(ServerPlayer player) {
        player.setGameMode(GameType.SURVIVAL);
        NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
            ManaCap mana = CapabilityRegistry.getMana(player);
            // 10000 in both max and current gives room for any charge to show as a drop.
            mana.setMaxMana(10000);
            mana.setMana(10000);
            return null;
        });
        if (IronsCompat.isLoaded()) {
            IronsProxyCastDriver.setIronsMana(player, 10000F);
        }
    }

    private static double pools(ServerPlayer player) {
        double ars = NativeManaAccess.with(player, ResourceUnit.ARS_MANA,
                () -> CapabilityRegistry.getMana(player).getCurrentMana());
        // Iron's mana counts only when Iron's is loaded; otherwise the total is Ars mana alone.
        return ars + (IronsCompat.isLoaded() ? IronsProxyCastDriver.ironsMana(player) : 0.0D);
    }

    static void aim(ServerPlayer player, Vec3 at) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
        // lookAt sets the body rotation; the head is set to match it, so the yaw read from the
        // player is the aimed one.
        player.setYHeadRot(player.getYRot());
    }

    private static void aimAtBlock(GameTestHelper helper, ServerPlayer player, BlockPos relative) {
        aim(player, Vec3.atCenterOf(helper.absolutePos(relative)));
    }

    private static ResourceLocation dim(ServerPlayer player) {
        return player.level().dimension().location();
    }

    /** An aim-only hint built from the player's current rotation and dimension. */
    static CastTargetHint hintAt(ServerPlayer player) {
        // Aim-only: it names no block or entity, only the rotation and dimension, leaving the
        // target to the server.
        return CastTargetHint.aimOnly(player.getYRot(), player.getXRot(), dim(player));
    }

    /** Puts the carrier in the main hand and sends one cast request for it. */
    static void request(ServerPlayer player, ItemStack carrier, CastTargetHint hint) {
        // The carrier is placed in the main hand first, so the fingerprint that send computes
        // matches the stack the server finds there.
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
        send(player, carrier, UUID.randomUUID(), hint);
    }

    /**
     * Always names the main hand. The fingerprint is taken from the given stack, not from what the
     * player holds, so callers must put it in hand themselves.
     */
    private static void send(ServerPlayer player, ItemStack carrier, UUID id, CastTargetHint hint) {
        CrossCastRequestPayload payload = new CrossCastRequestPayload(InteractionHand.MAIN_HAND,
                CrossCastRequestPayload.Action.CAST, 0, id,
                CarrierFingerprint.of(carrier, player.level().registryAccess()), hint);
        CrossCastRequestPayload.handleOnServer(payload, GameTestPayloads.from(player));
    }

    /** Counts placed Ars light blocks inside {@code box}. */
    private static int countLights(GameTestHelper helper, AABB box) {
        int found = 0;
        // Both corners are rounded down with containing(), and betweenClosed includes both ends,
        // so every block the box touches is scanned.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = helper.getLevel().getBlockState(pos);
            // Both Ars light block kinds count as a placed light.
            if (state.is(BlockRegistry.LIGHT_BLOCK.get()) || state.is(BlockRegistry.T_LIGHT_BLOCK.get())) {
                found++;
            }
        }
        return found;
    }

    private static void clearLights(GameTestHelper helper, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = helper.getLevel().getBlockState(pos);
            if (state.is(BlockRegistry.LIGHT_BLOCK.get()) || state.is(BlockRegistry.T_LIGHT_BLOCK.get())) {
                // betweenClosed yields one mutable position that is reused on each step, so it is
                // made immutable before it is handed to the level.
                helper.getLevel().setBlockAndUpdate(pos.immutable(), Blocks.AIR.defaultBlockState());
            }
        }
    }
}
