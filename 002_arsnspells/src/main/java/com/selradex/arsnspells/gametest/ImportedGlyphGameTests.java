/*
 * Game tests that cast real Ars Nouveau spells containing imported Iron's Spells glyphs and check
 * delivery, payment, native cooldowns, charges, channels, recasts and the glyph session records.
 * Each test first returns early when Iron's Spells is absent. It then builds a per-scenario player
 * with caster, fills both mana pools with fund, aims with aim and casts from a creative book with
 * cast. Assertions read the combined pools, the GlyphSessions outcome log and IronsProxyCastDriver
 * state, and effects that take time are awaited with succeedWhen, runAfterDelay or a sequence. The
 * lifespan batch changes a shared projectile config value, keeps the old value in a static field,
 * and restores it in its after-batch hook.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.wrapped_caster.LivingCaster;
import com.hollingsworth.arsnouveau.api.spell.wrapped_caster.TileCaster;
import com.hollingsworth.arsnouveau.common.entity.EntityProjectileSpell;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAccelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDecelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDurationDown;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentExtendTime;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSplit;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.common.spell.validation.GlyphMaxTierValidator;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.bridge.NativeManaAccess;
import com.selradex.arsnspells.casting.QuoteService;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.runtime.GlyphCastSession;
import com.selradex.arsnspells.glyph.runtime.GlyphOutcome;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Imported Iron's glyph effects cast through real Ars spells: delivery, payment, native
 * cooldowns, charges, channels and the glyph sessions that hold their price.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class ImportedGlyphGameTests {
    /** The platform's standing points, in relative coordinates. */
    static final Vec3 STAND = new Vec3(1.5, 2.0, 2.5);
    /**
     * Relative point two blocks along x from STAND, on the same line; pig() spawns its targets
     * here and several tests aim at or through it.
     */
    static final Vec3 TARGET = new Vec3(3.5, 2.0, 2.5);
    /**
     * Relative block one level above the standing height in front of the caster; the dig test
     * places dirt here and aims at its centre.
     */
    static final BlockPos FRONT = new BlockPos(3, 3, 2);
    /**
     * The full Iron's spell id, compared with the strings that watchCasts collects and passed to
     * the cooldown helpers as is.
     */
    private static final String CHAIN_LIGHTNING = "irons_spellbooks:chain_lightning";
    /**
     * Rejection detail that rejections() must match exactly; it marks a glyph execution refused
     * because Iron's own cooldown for the spell was running.
     */
    private static final String COOLDOWN_REFUSAL = "ui.irons_spellbooks.cast_error_cooldown";
    /**
     * Shared by the long-lifespan test and afterLifespanBatch, so the config change made inside
     * this batch is undone when the batch ends and the ans_glyph_runtime batch runs with the
     * configured lifespan.
     */
    private static final String LIFESPAN_BATCH = "ans_glyph_lifespan";
    /** The projectile lifespan config value before the lifespan batch changed it. */
    private static volatile Integer lifespanBeforeBatch;

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private ImportedGlyphGameTests() {}

    // ------------------------------------------------------------------
    // Casting effects
    // ------------------------------------------------------------------

    /** Self -> Iron Heal heals its caster. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_selfHeal_healsTheCaster(GameTestHelper helper) {
        // skipIfAbsent reports whether Iron's Spells is missing; on true the test returns before
        // any Iron's class is touched. Every test in the class opens with this same guard.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Creative mode: this test only checks that the heal lands, not what it costs.
        ServerPlayer player = caster(helper, "glyph_self_heal", GameType.CREATIVE);

        // caster() has just restored full health, so health is dropped to 6 to leave room for the
        // heal to show as a rise.
        player.setHealth(6.0F);
        // The cast resolves synchronously from the book, and Self -> Heal is instant, so the
        // health check below can run on the same tick.
        cast(player, spell(MethodSelf.INSTANCE, glyph("heal", 3)));
        helper.assertTrue(player.getHealth() > 6.0F,
                "Self -> Iron Heal III must heal its caster; health " + player.getHealth());
        helper.succeed();
    }

    /** Touch -> imported Firebolt strikes the touched entity with a native firebolt. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 60)
    public static void ironsLoaded_touchFirebolt_hitsTheTouchedTarget(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Each scenario name gives its own player UUID, so session and cooldown records from other
        // tests do not reach this one.
        ServerPlayer player = caster(helper, "glyph_touch_bolt", GameType.CREATIVE);
        Pig pig = pig(helper);
        // Health before the strike, read once; the retried check below compares against this fixed
        // value.
        float before = pig.getHealth();
        // Touch resolves at what the caster looks at, so the eyes are turned to the pig's
        // bounding-box centre first.
        aim(player, pig.getBoundingBox().getCenter());

        // Firebolt III is submitted here, but the bolt still has to travel to the pig before
        // anything can be asserted.
        cast(player, spell(MethodTouch.INSTANCE, glyph("firebolt", 3)));
        // Firebolt is a genuine projectile: it has to fly there and arrive. Allow the
        // flight rather than asserting on the same tick the cast submitted it in.
        helper.succeedWhen(() -> helper.assertTrue(pig.getHealth() < before || pig.isOnFire(),
                "Touch -> Iron Firebolt must strike the touched pig with a native firebolt; health "
                        + pig.getHealth()));
    }

    /**
     * A funded survival Self -> Heal is paid, and starts Iron's own cooldown by the Iron's
     * spell id, so another level of the same spell is refused by it.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_selfHeal_paysIronsLegAndStartsNativeCooldownBySpellId(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival mode so the cast is actually charged against the pools.
        ServerPlayer player = caster(helper, "glyph_heal_pay", GameType.SURVIVAL);
        // Both pools are filled to 10000, far above one Heal's cost, so a refusal here can only
        // come from the cooldown, not from funds.
        fund(player);
        player.setHealth(6.0F);
        // pools() sums Ars and Iron's mana, so a payment taken from either pool shows as a drop in
        // this total.
        double before = pools(player);

        cast(player, spell(MethodSelf.INSTANCE, glyph("heal", 3)));
        helper.assertTrue(player.getHealth() > 6.0F, "the funded survival cast must heal");
        helper.assertTrue(pools(player) < before,
                "the cast must be paid: " + before + " -> " + pools(player));
        helper.assertTrue(IronsProxyCastDriver.onNativeCooldown(player, "irons_spellbooks:heal"),
                "the imported glyph must start Iron's own cooldown for irons_spellbooks:heal");

        // A different level of the same Iron's spell is the same cooldown.
        float healthAfterFirst = player.getHealth();
        // Back to 6 so that any heal from the second cast would be visible.
        player.setHealth(6.0F);
        cast(player, spell(MethodSelf.INSTANCE, glyph("heal", 1)));
        helper.assertTrue(player.getHealth() == 6.0F,
                "Heal I is the same Iron's spell: the native cooldown must refuse it ("
                        + healthAfterFirst + " then " + player.getHealth() + ")");
        helper.succeed();
    }

    /** Slow is a charged spell: its effect lands on the touched entity only after its cast time. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 80)
    public static void ironsLoaded_touchSlow_slowsTheTouchedEntity(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Creative mode; this scenario is about timing and target, not payment.
        ServerPlayer player = caster(helper, "glyph_touch_slow", GameType.CREATIVE);
        Pig pig = pig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        cast(player, spell(MethodTouch.INSTANCE, glyph("slow", 1)));
        // A charged cast has not taken effect yet, so this is checked first and then waited out.
        helper.assertTrue(!hasEffect(pig, "irons_spellbooks:slowed"),
                "Slow is a charged spell: nothing may happen before its cast time");
        // Retried each tick until the 80-tick timeout; the message also states that the caster is
        // not the one to be slowed.
        helper.succeedWhen(() -> helper.assertTrue(hasEffect(pig, "irons_spellbooks:slowed"),
                "after its charge, Touch -> Iron Slow must slow the touched pig, not the caster"));
    }

    /** Touch -> Iron Lightning Bolt strikes at the touched pig. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 40)
    public static void ironsLoaded_touchLightningBolt_strikesTheTouchedPoint(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The scenario name differs from the Firebolt test, so this test gets its own player and
        // UUID.
        ServerPlayer player = caster(helper, "glyph_touch_bolt2", GameType.CREATIVE);
        Pig pig = pig(helper);
        // Baseline health; lightning damage must bring the pig below it.
        float before = pig.getHealth();
        aim(player, pig.getBoundingBox().getCenter());

        cast(player, spell(MethodTouch.INSTANCE, glyph("lightning_bolt", 1)));
        // Passes on the first tick the pig's health is below its starting value, within the
        // 40-tick timeout.
        helper.succeedWhen(() -> helper.assertTrue(pig.getHealth() < before,
                "Touch -> Iron Lightning Bolt must strike at the touched pig; health "
                        + pig.getHealth()));
    }

    /** Touch -> Iron Touch Dig breaks the touched block. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_touchTouchDig_breaksTheTouchedBlock(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the dig also runs through the paid path.
        ServerPlayer player = caster(helper, "glyph_touch_dig", GameType.SURVIVAL);
        fund(player);
        // Places a breakable block at FRONT so there is something for Touch Dig to break.
        helper.setBlock(FRONT, Blocks.DIRT);
        // absolutePos turns the relative FRONT into world coordinates before aiming at its centre.
        aim(player, Vec3.atCenterOf(helper.absolutePos(FRONT)));

        cast(player, spell(MethodTouch.INSTANCE, glyph("touch_dig", 1)));
        // Asserted on the cast tick; the test fails if the dirt is still there.
        helper.assertBlockPresent(Blocks.AIR, FRONT);
        helper.succeed();
    }

    /**
     * Touch -> Iron Teleport sends the caster to the touched point, and moves no other
     * entity.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_touchTeleport_movesOnlyTheCaster(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Turned on before any cast, so lastTeleport below has a record to read for this run.
        IronsProxyCastDriver.recordTeleports();
        ServerPlayer player = caster(helper, "glyph_touch_tp", GameType.CREATIVE);
        // A bystander at relative (1.5, 2, 0.5), two blocks to the side of the caster and away
        // from the landing point.
        Pig bystander = helper.spawn(EntityType.PIG, new Vec3(1.5, 2.0, 0.5));
        // No AI, so any change of position can only come from the spell.
        bystander.setNoAi(true);
        // Captured before the cast for the exact-equality check afterwards.
        Vec3 bystanderBefore = bystander.position();
        // Player UUIDs are stable per scenario, so any earlier teleport record for either UUID is
        // cleared first and cannot satisfy the checks.
        IronsProxyCastDriver.forgetTeleport(player.getUUID());
        IronsProxyCastDriver.forgetTeleport(bystander.getUUID());

        // The landing point is the floor spot at TARGET, turned into world coordinates.
        Vec3 landing = helper.absoluteVec(new Vec3(3.5, 2, 2.5));
        // Touch picks its point from where the caster looks, so aiming at the landing point
        // decides where the teleport goes.
        aim(player, landing);

        cast(player, spell(MethodTouch.INSTANCE, glyph("teleport", 1)));
        // The requested destination for the caster, or null if no teleport was requested.
        Vec3 requested = IronsProxyCastDriver.lastTeleport(player.getUUID());
        helper.assertTrue(requested != null,
                "Touch -> Iron Teleport must run Iron's own teleport for the caster");
        // Within one block of the touched point; for example a request to (x+0.3, y, z) of the
        // touch point passes.
        helper.assertTrue(requested.distanceTo(landing) < 1.0,
                "the caster must be sent to the touched floor: requested " + requested
                        + ", touched " + landing);
        // Both conditions: no teleport recorded for the bystander and a position exactly equal to
        // the one before the cast.
        helper.assertTrue(IronsProxyCastDriver.lastTeleport(bystander.getUUID()) == null
                        && bystander.position().equals(bystanderBefore),
                "a teleport glyph moves only its caster");
        helper.succeed();
    }

    /** Touch -> Iron Summon Vex summons its vexes at the touched spot. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 60)
    public static void ironsLoaded_touchSummonVex_summonsAtTheTarget(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = caster(helper, "glyph_touch_vex", GameType.CREATIVE);
        // The touched spot in world coordinates; the vex search below is centred on it too.
        Vec3 spot = helper.absoluteVec(new Vec3(3.5, 2, 2.5));
        aim(player, spot);

        cast(player, spell(MethodTouch.INSTANCE, glyph("summon_vex", 1)));
        // A summon is not instant, so wait for it to exist rather than for its cast to return.
        helper.succeedWhen(() -> {
            // Searches a box of three blocks in every direction around the spot, so six blocks
            // wide, for mobs whose registry id is the summoned vex.
            var vexes = helper.getLevel().getEntitiesOfClass(Mob.class,
                    new AABB(spot, spot).inflate(3.0),
                    e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString()
                            .equals("irons_spellbooks:summoned_vex"));
            // The first tick any matching mob exists ends the wait successfully.
            helper.assertTrue(!vexes.isEmpty(),
                    "Touch -> Iron Summon Vex must summon vexes at the touched spot");
        });
    }

    /**
     * Self -> Cone of Cold is a channelled spell: the first pulse is paid when the channel
     * starts, every later pulse on its own, and a completed channel commits Iron's cooldown.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 200)
    public static void ironsLoaded_selfConeOfCold_channelsAndPaysPerPulse(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival so each pulse is charged.
        ServerPlayer player = caster(helper, "glyph_self_cone", GameType.SURVIVAL);
        fund(player);
        // Combined pools before the channel starts.
        double before = pools(player);

        cast(player, spell(MethodSelf.INSTANCE, glyph("cone_of_cold", 1)));
        // The level after the first pulse; later pulses must bring the pools below this.
        double afterStart = pools(player);
        helper.assertTrue(afterStart < before,
                "the first pulse must be paid when the channel starts");
        // The player's own Iron's casting slot is untouched by the channel.
        helper.assertTrue(!IronsProxyCastDriver.castingSpell(player, "irons_spellbooks:cone_of_cold"),
                "the channel runs on a detached slot: the player's own Iron's casting slot stays free");

        // All three checks must pass in the same tick; until then succeedWhen retries within the
        // 200-tick timeout.
        helper.succeedWhen(() -> {
            // Read fresh on every retry, since the COMPLETED record only appears when the channel
            // ends.
            var outcomes = GlyphSessions.outcomes(player.getUUID());
            helper.assertTrue(outcomes.stream().anyMatch(o -> o.outcome()
                            == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.COMPLETED),
                    "the channel must complete: " + outcomes);
            // Strictly below afterStart shows at least one pulse after the first was charged.
            helper.assertTrue(pools(player) < afterStart,
                    "later pulses must each be paid: " + afterStart + " -> " + pools(player));
            // Checked once completion is seen, since a completed channel is what commits the
            // cooldown.
            helper.assertTrue(IronsProxyCastDriver.onNativeCooldown(player, "irons_spellbooks:cone_of_cold"),
                    "a completed channel commits Iron's own cooldown");
        });
    }

    /**
     * Damage lands while a Touch -> Iron Fireball is still charging: the charge stops, the
     * session closes without firing, and the held Iron's price comes back.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 80)
    public static void ironsLoaded_chargeInterruptedByDamage_releasesItsReservation(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the charge holds a real price.
        ServerPlayer player = caster(helper, "glyph_interrupt", GameType.SURVIVAL);
        fund(player);
        Pig pig = pig(helper);
        // Fireball via Touch is aimed at the pig, though it must never reach it here.
        aim(player, pig.getBoundingBox().getCenter());

        // Pools before the cast; charging is the level while the price is held.
        double before = pools(player);
        cast(player, spell(MethodTouch.INSTANCE, glyph("fireball", 1)));
        double charging = pools(player);
        // The price is taken at the start of the charge, so the pools are already lower while
        // charging.
        helper.assertTrue(charging < before, "the charge holds its price while charging");

        // Through the same entry point incoming damage uses.
        CommonHooks.onEntityIncomingDamage(player,
                new DamageContainer(player.damageSources().generic(), 1));
        // Wait long enough for the interruption and the refund to have settled.
        helper.runAfterDelay(50, () -> {
            var outcomes = GlyphSessions.outcomes(player.getUUID());
            // Any CANCELED outcome for the player shows that the charge was stopped.
            helper.assertTrue(outcomes.stream().anyMatch(o -> o.outcome()
                            == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.CANCELED),
                    "damage must interrupt the charge: " + outcomes);
            // No EFFECT_APPLIED may be recorded, so the fireball never fired.
            helper.assertTrue(outcomes.stream().noneMatch(o -> o.outcome()
                            == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.EFFECT_APPLIED),
                    "an interrupted charge never fires");
            double ironsHeld = before - pools(player);
            // The pools rise above the charging level only if the held Iron's price came back.
            helper.assertTrue(pools(player) > charging,
                    "the held Iron's price must be returned (" + charging + " -> " + pools(player)
                            + "; Ars leg " + ironsHeld + " stays paid)");
            // An empty list means the cancelled charge left no session open.
            helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                    "the cancelled charge leaves no open session");
            helper.succeed();
        });
    }

    /**
     * A session that reaches its lifetime bound is closed by the sweep, never fires, and
     * returns the Iron's price it held.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 120)
    public static void ironsLoaded_expiredSession_closesAndReturnsItsHold(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the charge holds a price for the sweep to return.
        ServerPlayer player = caster(helper, "glyph_expire", GameType.SURVIVAL);
        fund(player);
        Pig pig = pig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        double before = pools(player);
        cast(player, spell(MethodTouch.INSTANCE, glyph("fireball", 1)));
        double charging = pools(player);
        // Two conditions: a price is held and at least one session is open.
        helper.assertTrue(charging < before
                        && !GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                "the charge holds its price in an open session");

        // Forces the player's session past its lifetime bound; the checks after the delay expect
        // the sweep to close it with a "lifetime bound" detail.
        GlyphSessions.expireForTesting(player.getUUID());
        // Give the sweep time to find the expired session.
        helper.runAfterDelay(25, () -> {
            var outcomes = GlyphSessions.outcomes(player.getUUID());
            // The cancellation must carry the lifetime detail, which separates the sweep from
            // other ways a session can be cancelled.
            helper.assertTrue(outcomes.stream().anyMatch(o -> o.outcome()
                            == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.CANCELED
                            && o.detail().contains("lifetime bound")),
                    "the sweep closes the session at its bound: " + outcomes);
            helper.assertTrue(outcomes.stream().noneMatch(o -> o.outcome()
                            == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.EFFECT_APPLIED),
                    "an expired charge never fires");
            // The sweep must leave no session open for the player.
            helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                    "nothing of the session stays open");
            // Above the charging level means the held price was returned.
            helper.assertTrue(pools(player) > charging,
                    "the held Iron's price is returned: " + charging + " -> " + pools(player));
            helper.succeed();
        });
    }

    /**
     * An eldritch glyph needs the spell learned in Iron's, per caster: the same glyph is
     * refused to one caster and runs for another who learned it.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_eldritchGlyph_requiresIronsLearningPerCaster(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Creative mode for both casters, so a refusal here cannot come from mana.
        ServerPlayer unlearned = caster(helper, "glyph_unlearned", GameType.CREATIVE);
        // This caster never learned Abyssal Shroud, so Iron's must refuse the glyph.
        cast(unlearned, spell(MethodSelf.INSTANCE, glyph("abyssal_shroud", 1)));
        // The missing native effect is the sign of the refusal.
        helper.assertTrue(!hasEffect(unlearned, "irons_spellbooks:abyssal_shroud"),
                "a caster who has not learned Abyssal Shroud in Iron's must be refused, even "
                        + "holding a book with the glyph");

        // A second scenario name, so a second player with its own UUID and its own learned-spell
        // state.
        ServerPlayer learned = caster(helper, "glyph_learned", GameType.CREATIVE);
        // Abyssal Shroud is learned for this caster only, just before the same glyph is cast.
        IronsProxyCastDriver.learnSpell(learned, "irons_spellbooks:abyssal_shroud");
        cast(learned, spell(MethodSelf.INSTANCE, glyph("abyssal_shroud", 1)));
        // The same glyph now applies Iron's own effect to the learned caster.
        helper.assertTrue(hasEffect(learned, "irons_spellbooks:abyssal_shroud"),
                "a caster who learned it gets the native effect");
        helper.succeed();
    }

    /**
     * A recast spell follows Iron's own stage machine: the first use opens the recast
     * window without a cooldown, and a later use spends one recast.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_recastSpell_followsTheNativeStageMachine(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the recast window is opened by a paid first use.
        ServerPlayer player = caster(helper, "glyph_recast", GameType.SURVIVAL);
        fund(player);
        // Eldritch Blast must be learned, or Iron's refuses it before the stage machine runs.
        IronsProxyCastDriver.learnSpell(player, "irons_spellbooks:eldritch_blast");
        // A pig to aim at, so the blast has a touched target.
        Pig pig = pig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        // The first use is expected to open the recast window and not start the cooldown.
        cast(player, spell(MethodTouch.INSTANCE, glyph("eldritch_blast", 1)));
        // Recasts left after the first use; for example 2 here must fall to 1 after the second
        // cast.
        int afterFirst = IronsProxyCastDriver.remainingRecasts(player, "irons_spellbooks:eldritch_blast");
        helper.assertTrue(afterFirst > 0,
                "the first blast must open Iron's recast window");
        // While recasts remain the spell is not on cooldown.
        helper.assertTrue(!IronsProxyCastDriver.onNativeCooldown(player, "irons_spellbooks:eldritch_blast"),
                "no cooldown while recasts remain");

        // The same spell again, within the window.
        cast(player, spell(MethodTouch.INSTANCE, glyph("eldritch_blast", 1)));
        // Exactly one fewer: a second use that spent none, or two, fails.
        helper.assertTrue(IronsProxyCastDriver.remainingRecasts(player, "irons_spellbooks:eldritch_blast")
                        == afterFirst - 1,
                "a later use spends one native recast");
        helper.succeed();
    }

    /**
     * Only the first use of a recast spell pays the glyph price: the difference between
     * what the first use and the recast cost is exactly that price.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_recastSpell_paysOnlyTheFirstUse(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so both uses are charged.
        ServerPlayer player = caster(helper, "glyph_recast_pay", GameType.SURVIVAL);
        fund(player);
        // Learned first, or Iron's would refuse the blast before anything is paid.
        IronsProxyCastDriver.learnSpell(player, "irons_spellbooks:eldritch_blast");
        Pig pig = pig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        // Quoted while the pools are still full, before either cast.
        double glyphPrice = glyphPrice(player, "eldritch_blast", 1);
        // first is what the first use took from the combined pools, and recast what the second
        // took.
        double start = pools(player);
        cast(player, spell(MethodTouch.INSTANCE, glyph("eldritch_blast", 1)));
        double first = start - pools(player);
        double beforeRecast = pools(player);
        cast(player, spell(MethodTouch.INSTANCE, glyph("eldritch_blast", 1)));
        double recast = beforeRecast - pools(player);
        // A zero price would make the difference check below pass trivially, so it is ruled out
        // first.
        helper.assertTrue(glyphPrice > 0.0, "eldritch blast has a glyph price");
        // For example, a first use costing 30 and a recast costing 10 pass when the glyph price is
        // 20, within 0.01.
        helper.assertTrue(Math.abs((first - recast) - glyphPrice) < 0.01,
                "first use paid " + first + ", recast " + recast
                        + "; their difference must be the glyph price " + glyphPrice);
        helper.succeed();
    }

    /** The quoted price of one glyph execution, over both pools. */
    static double glyphPrice(ServerPlayer player, String spell, int level) {
        // Asks the bridge for the Iron's mana cost of the spell at this level, then quotes it for
        // the player under the current cost rules.
        CostQuote quote = com.selradex.arsnspells.glyph.runtime.GlyphPayments.quote(player,
                com.selradex.arsnspells.glyph.IronGlyphBridges.get()
                        .manaCost(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "irons_spellbooks", spell), level),
                QuoteService.currentRules());
        // Sums both units, so the price counts whichever pool the rules draw it from.
        return quote.total(ResourceUnit.ARS_MANA) + quote.total(ResourceUnit.IRONS_MANA);
    }

    /** A non-player caster is refused before any imported effect runs. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_nonPlayerCaster_isRefusedBeforeEffects(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // A zombie at TARGET stands in as a living caster that is not a player.
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, TARGET);
        // No AI, so it neither moves nor heals on its own during the test.
        zombie.setNoAi(true);
        // Set to 5 so that any heal would show.
        zombie.setHealth(5.0F);

        // The context is built by hand with the zombie wrapped as a LivingCaster, so no player is
        // involved at any point.
        SpellContext context = new SpellContext(helper.getLevel(),
                spell(MethodSelf.INSTANCE, glyph("heal", 1)), zombie, LivingCaster.from(zombie));
        // Cast with an empty stack; onCast returns whether Ars counts the cast as made.
        boolean cast = new SpellResolver(context).onCast(ItemStack.EMPTY, helper.getLevel());
        // The refusal has to show in both the return value and the unchanged health.
        helper.assertTrue(!cast, "Ars must not report the cast as made");
        helper.assertTrue(zombie.getHealth() == 5.0F,
                "a non-player caster must not get the imported effect");
        helper.succeed();
    }

    /**
     * A projectile that strikes a block instead of a living entity releases the glyph's
     * held price when its delivery is rejected; the Ars leg stays paid.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 60)
    public static void ironsLoaded_projectileMiss_releasesTheGlyphHoldButKeepsTheArsLeg(
            GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the Ars leg and the glyph hold are both taken.
        ServerPlayer player = caster(helper, "glyph_proj_miss", GameType.SURVIVAL);
        fund(player);
        // A wall across the flight line: the miss has to reach a block, not fall into open air.
        wall(helper, Blocks.STONE);
        // Aims into the wall face above the floor, so the projectile meets stone rather than open
        // air.
        aim(player, helper.absoluteVec(new Vec3(4.0, 3.5, 2.5)));

        // Projectile -> Slow I: the glyph only runs if the projectile hits a living entity.
        Spell spell = spell(MethodProjectile.INSTANCE, glyph("slow", 1));
        // The Ars leg quoted for the spell's cost as if cast from a native carrier.
        double arsLeg = ImportedGlyphPaymentGameTests.quoteTotal(QuoteService.quote(player,
                ResourceUnit.ARS_MANA, spell.getCost(), QuoteService.currentRules(),
                CarrierPolicy.NATIVE_ONLY));
        // The price of one execution of the Slow glyph.
        double glyphLeg = ImportedGlyphPaymentGameTests.glyphQuote(player,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "slow"), 1);

        double start = pools(player);
        // Clears the outcome log for this UUID, so only this cast's outcomes are counted.
        GlyphSessions.clearOutcomes(player.getUUID());
        cast(player, spell);
        // Checked right after launch: for example an Ars leg of 15 and a glyph leg of 40 mean 55
        // gone from the pools, within 0.02.
        helper.assertTrue(Math.abs((start - pools(player)) - (arsLeg + glyphLeg)) < 0.02,
                "in flight, the Ars leg is paid and the glyph's first execution is held: "
                        + (start - pools(player)));

        // Retried until the rejection is recorded, the session closes and the refund has landed,
        // within 60 ticks.
        helper.succeedWhen(() -> {
            // The rejection detail must name the living-target validation, so a hit on stone is
            // what refused it.
            helper.assertTrue(GlyphSessions.outcomes(player.getUUID()).stream().anyMatch(o -> o.outcome()
                            == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.REJECTED
                            && o.detail().contains("validation.living_target")),
                    "the stone wall is no living target: " + GlyphSessions.outcomes(player.getUUID()));
            helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                    "the session closes with its delivery");
            // Only the Ars leg is left spent once the glyph's hold has been released.
            helper.assertTrue(Math.abs((start - pools(player)) - arsLeg) < 0.02,
                    "after the miss only the Ars leg stays paid: spent " + (start - pools(player))
                            + ", Ars leg " + arsLeg);
        });
    }

    /**
     * Projectile + Split x2 makes three deliveries; each one is an execution of the glyph
     * and pays its price once.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 60)
    public static void ironsLoaded_projectileSplit_paysEveryExecution(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so each execution is charged.
        ServerPlayer player = caster(helper, "glyph_proj_split", GameType.SURVIVAL);
        fund(player);
        // A dirt wall, which Touch Dig can break at each of the three impacts.
        wall(helper, Blocks.DIRT);
        // Aimed at the wall's face at x = 3, straight down the flight line.
        aim(player, helper.absoluteVec(new Vec3(3.0, 3.5, 2.5)));

        // Two Split augments after the projectile form; the test expects three projectiles.
        Spell spell = spell(MethodProjectile.INSTANCE,
                AugmentSplit.INSTANCE, AugmentSplit.INSTANCE, glyph("touch_dig", 1));
        // The Ars leg of the whole spell, Splits included.
        double arsLeg = ImportedGlyphPaymentGameTests.quoteTotal(QuoteService.quote(player,
                ResourceUnit.ARS_MANA, spell.getCost(), QuoteService.currentRules(),
                CarrierPolicy.NATIVE_ONLY));
        double glyphLeg = ImportedGlyphPaymentGameTests.glyphQuote(player,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "touch_dig"), 1);

        double start = pools(player);
        // Clears earlier outcomes for this UUID, so the count below covers only this cast.
        GlyphSessions.clearOutcomes(player.getUUID());
        cast(player, spell);
        helper.succeedWhen(() -> {
            // Counts EFFECT_APPLIED outcomes; each projectile's landing is one.
            long applied = GlyphSessions.outcomes(player.getUUID()).stream()
                    .filter(o -> o.outcome() == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.EFFECT_APPLIED)
                    .count();
            // Exactly three: one per delivery.
            helper.assertTrue(applied == 3,
                    "Projectile + Split x2 makes three deliveries, each one execution: "
                            + GlyphSessions.outcomes(player.getUUID()));
            helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                    "the session closes after its last delivery");
            // For example an Ars leg of 15 and a glyph leg of 10 expect 15 + 3 × 10 = 45 spent,
            // within 0.02.
            helper.assertTrue(Math.abs((start - pools(player)) - (arsLeg + 3.0 * glyphLeg)) < 0.02,
                    "three executions pay three glyph prices once each: spent "
                            + (start - pools(player)) + ", expected " + (arsLeg + 3.0 * glyphLeg));
        });
    }

    /**
     * The projectile's hit runs its glyph on the session's held price, even after the
     * caster switched to another item in flight.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 100)
    public static void ironsLoaded_projectileImportedEffect_keepsItsSessionAfterItemSwitch(
            GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so a second payment would show in the pools.
        ServerPlayer player = caster(helper, "glyph_proj_slow", GameType.SURVIVAL);
        fund(player);
        Pig pig = pig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        // Used only in the failure message, to show the size a fresh payment would have had.
        double glyphLeg = ImportedGlyphPaymentGameTests.glyphQuote(player,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "slow"), 1);
        // Clears earlier outcomes for this UUID before the cast.
        GlyphSessions.clearOutcomes(player.getUUID());
        // The glyph's price is held by the session when the projectile launches.
        cast(player, spell(MethodProjectile.INSTANCE, glyph("slow", 1)));
        // The book is swapped for a stick while the projectile is in flight.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        // Read after the swap; every later drop in the pools would be a payment made after launch.
        double afterLaunch = pools(player);

        helper.succeedWhen(() -> {
            // The pig must be slowed once the projectile has hit and the charge has run.
            helper.assertTrue(hasEffect(pig, "irons_spellbooks:slowed"),
                    "the projectile must slow the pig it hits after its charge");
            // The pools must be unchanged since launch, within 0.02: the hit spends only what the
            // session held.
            helper.assertTrue(Math.abs(afterLaunch - pools(player)) < 0.02,
                    "the hit runs on the session's held price, not a fresh payment from "
                            + "whatever is now held (" + afterLaunch + " -> " + pools(player)
                            + ", glyph " + glyphLeg + ")");
        });
    }

    /**
     * The Ars effect following a charged imported glyph runs exactly once, after the
     * charge completes, in recipe order.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 100)
    public static void ironsLoaded_followingArsEffectRunsOnceAfterTheCharge(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, matching the paid path under test.
        ServerPlayer player = caster(helper, "glyph_order", GameType.SURVIVAL);
        fund(player);
        Pig pig = pig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        // Damage is recorded on the event rather than read off health.
        int[] hits = {0};
        // Starts true and turns false if the pig takes damage while not yet slowed.
        boolean[] slowedFirst = {true};
        // Counts only damage to this pig, and checks Slow's effect at the moment of each hit.
        java.util.function.Consumer<net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post> counter =
                event -> {
                    if (event.getEntity() == pig) {
                        hits[0]++;
                        if (!hasEffect(pig, "irons_spellbooks:slowed")) {
                            slowedFirst[0] = false;
                        }
                    }
                };
        // The listener is on the global bus and stays there until the delayed check below
        // unregisters it.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post.class, counter);

        // Recipe order is Touch, Slow, Harm, so Harm must wait for Slow's charge.
        cast(player, spell(MethodTouch.INSTANCE, glyph("slow", 1), EffectHarm.INSTANCE));
        // Harm must not have run yet: it waits for the charged Slow.
        helper.assertTrue(hits[0] == 0,
                "Harm follows the charged Slow: it must not run before the charge completes");
        // One check after 70 ticks, long enough for the charge to finish and Harm to follow.
        helper.runAfterDelay(70, () -> {
            // Unregistered first, so damage in later tests is not counted here.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(counter);
            helper.assertTrue(hasEffect(pig, "irons_spellbooks:slowed"), "the charged Slow applied");
            // Exactly one hit; a Harm that ran twice, or not at all, fails.
            helper.assertTrue(hits[0] == 1,
                    "the following Harm ran exactly once, got " + hits[0]);
            // Holds only if the pig was already slowed at every hit.
            helper.assertTrue(slowedFirst[0], "Harm ran after Slow, in recipe order");
            helper.succeed();
        });
    }

    /**
     * A veto of Iron's pre-cast event refuses the glyph: nothing heals, no cooldown starts,
     * the glyph's hold is released, and only the Ars leg stays paid.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_nativePreCastVeto_refusesTheGlyphAndReleasesItsHold(
            GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so an Ars leg is paid even though the glyph is refused.
        ServerPlayer player = caster(helper, "glyph_veto", GameType.SURVIVAL);
        fund(player);
        // Ten health, so a heal would show and the vetoed cast must leave exactly 10.
        player.setHealth(10.0F);

        // Self -> Heal I, the spell whose native pre-cast event gets vetoed.
        Spell spell = spell(MethodSelf.INSTANCE, glyph("heal", 1));
        // The Ars leg the launch is expected to keep.
        double arsLeg = ImportedGlyphPaymentGameTests.quoteTotal(QuoteService.quote(player,
                ResourceUnit.ARS_MANA, spell.getCost(), QuoteService.currentRules(),
                CarrierPolicy.NATIVE_ONLY));

        double start = pools(player);
        // Clears earlier outcomes for this UUID before the cast.
        GlyphSessions.clearOutcomes(player.getUUID());
        // vetoPreCast returns the action that lifts the veto; it runs in finally, so the veto
        // never outlives this cast even if the cast throws.
        Runnable unveto = IronsProxyCastDriver.vetoPreCast(player, "irons_spellbooks:heal");
        try {
            cast(player, spell);
        } finally {
            unveto.run();
        }

        helper.assertTrue(player.getHealth() == 10.0F, "a vetoed Heal must not heal");
        // The rejection detail must mention the veto, so the refusal came from the pre-cast event.
        helper.assertTrue(GlyphSessions.outcomes(player.getUUID()).stream().anyMatch(o -> o.outcome()
                        == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.REJECTED
                        && o.detail().contains("refused.vetoed")),
                "the veto is reported: " + GlyphSessions.outcomes(player.getUUID()));
        // A vetoed glyph must start no cooldown either.
        helper.assertTrue(!IronsProxyCastDriver.onNativeCooldown(player, "irons_spellbooks:heal"),
                "a vetoed glyph starts no cooldown");
        // The Ars leg was paid when the spell launched, and that stays. What the veto takes
        // back is Iron's hold.
        helper.assertTrue(Math.abs((start - pools(player)) - arsLeg) < 0.02,
                "the launched Ars leg stays paid and the glyph's hold is released: spent "
                        + (start - pools(player)) + ", Ars leg " + arsLeg);
        helper.succeed();
    }

    /**
     * A channel funded for two and a half pulses pays the prepaid first and the second,
     * then stops on the third it cannot afford, leaving half a pulse unspent.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 200)
    public static void ironsLoaded_channelStopsOnTheLastAffordablePulse(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival; fund also sets the Iron's maximum to 10000, so the exact amount set below is
        // not clipped.
        ServerPlayer player = caster(helper, "glyph_chan_poor", GameType.SURVIVAL);
        fund(player);

        // Self -> Cone of Cold I, whose channel pays per pulse.
        Spell spell = spell(MethodSelf.INSTANCE, glyph("cone_of_cold", 1));
        // Read the costs before setting Iron's pool to the exact amount under test.
        com.selradex.arsnspells.contract.CostRules rules = QuoteService.currentRules();
        // The Ars leg of the spell as a native carrier would pay it.
        CostQuote arsQuote = QuoteService.quote(player, ResourceUnit.ARS_MANA,
                spell.getCost(), rules, CarrierPolicy.NATIVE_ONLY);
        // The price of one pulse: the glyph's Iron's cost quoted under the same rules.
        CostQuote pulseQuote = com.selradex.arsnspells.glyph.runtime.GlyphPayments.quote(player,
                com.selradex.arsnspells.glyph.IronGlyphBridges.get()
                        .manaCost(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "irons_spellbooks", "cone_of_cold"), 1),
                rules);
        // Both quotes must put nothing on the Ars pool, which is what lets the Iron's pool alone
        // be sized for the test.
        helper.assertTrue(arsQuote.total(ResourceUnit.ARS_MANA) == 0.0
                        && pulseQuote.total(ResourceUnit.ARS_MANA) == 0.0,
                "the default mode pays both legs from the Iron's pool");
        // One pulse's price in Iron's mana.
        double pulse = pulseQuote.total(ResourceUnit.IRONS_MANA);
        // For example an Ars leg of 20 and a pulse of 10 give 45: launch takes 20 plus the prepaid
        // first pulse, leaving 15; the second pulse leaves 5; the third needs 10 and cannot be
        // paid.
        IronsProxyCastDriver.setIronsMana(player,
                (float) (arsQuote.total(ResourceUnit.IRONS_MANA) + 2.5 * pulse));

        // Clears earlier outcomes for this UUID before the channel starts.
        GlyphSessions.clearOutcomes(player.getUUID());
        cast(player, spell);

        helper.succeedWhen(() -> {
            var outcomes = GlyphSessions.outcomes(player.getUUID());
            // The first COMPLETED outcome, which carries the channel's final detail.
            var done = outcomes.stream().filter(o -> o.outcome()
                    == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.COMPLETED).findFirst();
            // The first pulse is prepaid, the second paid, and the channel ends on the third.
            helper.assertTrue(done.isPresent()
                            && done.get().detail().equals("ran out of funds after 1 paid pulse(s)"),
                    "the first pulse is prepaid, the second paid, the third unaffordable: "
                            + outcomes);
            // For the example above, 5 Iron's mana, which is half a pulse, must be left within
            // 0.02.
            helper.assertTrue(Math.abs(IronsProxyCastDriver.ironsMana(player) - 0.5 * pulse) < 0.02,
                    "half a pulse is left unspent: " + IronsProxyCastDriver.ironsMana(player));
            // Running out of funds must still close the session.
            helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                    "the session closes when the channel ends");
        });
    }

    /**
     * A glyph cast trains its school once, and fires exactly one Ars cast event and one
     * Iron's cast event.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_glyphTrainsOnceAndFiresEachNativeEventOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the cast is a paid one.
        ServerPlayer player = caster(helper, "glyph_training", GameType.SURVIVAL);
        fund(player);
        // Below full health, so the heal can be seen.
        player.setHealth(10.0F);

        // Heal belongs to the holy school.
        String holy = "irons_spellbooks:holy";
        // The holy cast count before the glyph cast, for the exact difference check.
        int castsBefore = player.getData(com.selradex.arsnspells.data.AttachmentTypes.PROGRESSION)
                .getCastCount(holy);

        // Array so the inner lambda can store the count.
        int[] arsCasts = new int[1];
        // Nested: the outer call collects Iron's cast events as strings while the inner one counts
        // Ars cast events for this UUID during the same single cast.
        var ironsEvents = IronsProxyCastDriver.onCastEvents(player,
                () -> arsCasts[0] = SpellCastCounter.count(player.getUUID(),
                        () -> cast(player, spell(MethodSelf.INSTANCE, glyph("heal", 1)))));
        // The heal shows that the cast went through.
        helper.assertTrue(player.getHealth() > 10.0F, "the glyph heals");

        // Exactly one Ars cast event for the whole spell.
        helper.assertTrue(arsCasts[0] == 1, "one Ars cast event for the root cast, got " + arsCasts[0]);
        // Exactly one Iron's event, and its string begins with the heal id.
        helper.assertTrue(ironsEvents.size() == 1
                        && ironsEvents.get(0).startsWith("irons_spellbooks:heal"),
                "exactly one Iron's cast event for the imported effect: " + ironsEvents);

        // Read again after the cast from the same attachment.
        int castsAfter = player.getData(com.selradex.arsnspells.data.AttachmentTypes.PROGRESSION)
                .getCastCount(holy);
        // The count must rise by exactly one.
        helper.assertTrue(castsAfter == castsBefore + 1,
                "the holy school is trained once, not once per layer: " + castsBefore + " -> " + castsAfter);
        helper.succeed();
    }

    /** A glyph firebolt deals the same damage as a native firebolt. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 100)
    public static void ironsLoaded_glyphDamageEqualsTheNativeCast(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // A pig for each caster, on separate lines.
        Pig nativeTarget = helper.spawn(EntityType.PIG, new Vec3(3.5, 2, 0.5));
        Pig glyphTarget = helper.spawn(EntityType.PIG, new Vec3(3.5, 2, 4.5));
        // No AI on either pig, so both stay on their casters' lines.
        nativeTarget.setNoAi(true);
        glyphTarget.setNoAi(true);

        // The first hit on each pig is recorded on the event rather than read off health.
        java.util.Map<Pig, Float> firstHit = new java.util.HashMap<>();
        java.util.function.Consumer<net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post> recorder =
                event -> {
                    // Only the two target pigs are recorded.
                    if (event.getEntity() instanceof Pig pig
                            && (pig == nativeTarget || pig == glyphTarget)) {
                        // getNewDamage is the amount dealt after the event's reductions, taken
                        // from the first damage event on each pig.
                        firstHit.putIfAbsent(pig, event.getNewDamage());
                    }
                };
        // Stays registered until both hits are recorded in the wait below.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post.class, recorder);

        // The native cast first, through Iron's own spell selection.
        ServerPlayer nativeCaster = caster(helper, "glyph_dmg_native", GameType.SURVIVAL);
        fund(nativeCaster);
        // Moved onto the z = 0.5 line, facing its own pig.
        nativeCaster.moveTo(helper.absoluteVec(new Vec3(1.5, 2, 0.5)));
        aim(nativeCaster, nativeTarget.getBoundingBox().getCenter());
        // A book holding the native firebolt; the cast goes through Iron's own spell selection at
        // slot 0.
        ItemStack book = IronsProxyCastDriver.nativeBook("irons_spellbooks:firebolt");
        // Returns whether Iron's started the cast.
        helper.assertTrue(IronsProxyCastDriver.initiateViaSpellSelection(nativeCaster, book, 0),
                "the native firebolt must cast");
        // Drives the native cast until it ends, before the glyph caster is built.
        IronsProxyCastDriver.tickUntilCastEnds(nativeCaster);

        // Then the glyph cast, at its own target.
        ServerPlayer glyphCaster = caster(helper, "glyph_dmg_glyph", GameType.SURVIVAL);
        // Same funding as the native caster.
        fund(glyphCaster);
        // Moved onto the z = 4.5 line.
        glyphCaster.moveTo(helper.absoluteVec(new Vec3(1.5, 2, 4.5)));
        aim(glyphCaster, glyphTarget.getBoundingBox().getCenter());
        cast(glyphCaster, spell(MethodTouch.INSTANCE, glyph("firebolt", 1)));

        // Retried until both pigs have a recorded hit; the listener is unregistered only then.
        helper.succeedWhen(() -> {
            helper.assertTrue(firstHit.containsKey(nativeTarget)
                            && firstHit.containsKey(glyphTarget),
                    "both firebolts must land: " + firstHit);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(recorder);
            float nativeDamage = firstHit.get(nativeTarget);
            float glyphDamage = firstHit.get(glyphTarget);
            // Equal within 0.01; for example 5.0 and 5.0 pass, 5.0 and 6.0 fail.
            helper.assertTrue(Math.abs(nativeDamage - glyphDamage) < 0.01f,
                    "a glyph firebolt deals what a native firebolt deals: "
                            + "native " + nativeDamage + ", glyph " + glyphDamage);
        });
    }

    /**
     * A turret casting an imported glyph is refused before any effect runs, so its fake
     * player never gets a free cast.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_turretCaster_isRefusedBeforeEffects(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The turret sits at a corner of the platform, away from the standing point.
        BlockPos turretPos = new BlockPos(1, 2, 1);
        // Placing the block creates the turret's block entity that TileCaster wraps.
        helper.setBlock(turretPos, BlockRegistry.BASIC_SPELL_TURRET.get());
        net.minecraft.world.level.block.entity.BlockEntity tile = helper.getBlockEntity(turretPos);
        // Without a block entity there is nothing to build the turret caster from.
        helper.assertTrue(tile != null, "the turret placed");

        // The fake player for this level acts as the turret's entity in the spell context.
        ANFakePlayer fake = ANFakePlayer.getPlayer(helper.getLevel());
        // Set to 5 so a heal would show.
        fake.setHealth(5.0F);
        // The context pairs the fake player with a turret TileCaster, as a turret cast would.
        SpellContext context = new SpellContext(helper.getLevel(),
                spell(MethodSelf.INSTANCE, glyph("heal", 1)), fake,
                new TileCaster(tile, SpellContext.CasterType.TURRET));
        // Empty stack; onCast returns whether Ars counts the cast as made.
        boolean cast = new SpellResolver(context).onCast(ItemStack.EMPTY, helper.getLevel());
        // Both halves: the cast is not reported as made, and the effect did not run.
        helper.assertTrue(!cast && fake.getHealth() == 5.0F,
                "a turret's cast with an imported glyph is refused, never a free fake-player cast");
        helper.succeed();
    }

    /**
     * An imported glyph carries the tier of its level, and a book's maximum tier gates it:
     * a novice book takes Firebolt I but refuses Firebolt X.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_bookTierGatesImportedGlyphs(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Firebolt at level 1 and at level 10 are separate glyphs.
        ImportedIronEffect common = glyph("firebolt", 1);
        ImportedIronEffect legendary = glyph("firebolt", 10);
        // Level 1 maps to tier 1 and level 10 to tier 3.
        helper.assertTrue(common.getConfigTier().value == 1 && legendary.getConfigTier().value == 3,
                "Firebolt I is tier I and Firebolt X tier III: "
                        + common.getConfigTier().value + ", " + legendary.getConfigTier().value);

        // A validator with a maximum glyph tier of 1, standing for a novice book.
        var novice = new GlyphMaxTierValidator(1);
        // An empty error list means the spell is accepted.
        helper.assertTrue(novice.validate(List.of(MethodTouch.INSTANCE, common)).isEmpty(),
                "a novice book takes a tier I glyph");
        // A non-empty list means the tier III glyph is refused.
        helper.assertTrue(!novice.validate(List.of(MethodTouch.INSTANCE, legendary)).isEmpty(),
                "but refuses a tier III glyph");
        helper.succeed();
    }

    /** Amplify raises and Dampen lowers an imported glyph's effective level. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_amplifyAndDampenChangeTheEffectiveLevel(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Each measurement below uses its own fresh player at one health, so cooldowns from one
        // cast do not block the next.
        AugmentAmplify amplify = AugmentAmplify.INSTANCE;
        AugmentDampen dampen = AugmentDampen.INSTANCE;
        float plainOne = healed(helper, "glyph_amp_i",
                spell(MethodSelf.INSTANCE, glyph("heal", 1)));
        float amplified = healed(helper, "glyph_amp_ii",
                spell(MethodSelf.INSTANCE, glyph("heal", 1), amplify));
        // Heal III with no augment, the baseline for Dampen.
        float plainThree = healed(helper, "glyph_damp_iii",
                spell(MethodSelf.INSTANCE, glyph("heal", 3)));
        // Heal III with Dampen must heal less than that baseline.
        float dampened = healed(helper, "glyph_damp_ii",
                spell(MethodSelf.INSTANCE, glyph("heal", 3), dampen));
        // Compared as amounts healed, not as levels.
        helper.assertTrue(amplified > plainOne,
                "Amplify must raise Heal I's effective level: " + plainOne + " vs " + amplified);
        helper.assertTrue(dampened < plainThree,
                "Dampen must lower Heal III's effective level: " + plainThree + " vs " + dampened);
        helper.succeed();
    }

    /**
     * Accelerate shortens and Decelerate lengthens an imported glyph's charge time, to
     * three quarters and five quarters of the native cast time.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 80)
    public static void ironsLoaded_accelerateAndDecelerateChangeTheChargeTime(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The Slow spell id, used to ask the bridge for its native cast time.
        net.minecraft.resources.ResourceLocation slow =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "slow");

        // Survival and funded; this caster stands at STAND on the z = 2.5 line.
        ServerPlayer quick = caster(helper, "glyph_accel", GameType.SURVIVAL);
        fund(quick);
        int nativeTicks = com.selradex.arsnspells.glyph.IronGlyphBridges.get()
                .effectiveCastTime(slow, 1, quick);
        Pig first = pig(helper);
        // Aimed at the first pig on its own line.
        aim(quick, first.getBoundingBox().getCenter());
        // Cleared, so the charge record found below belongs to this cast.
        GlyphSessions.clearOutcomes(quick.getUUID());
        cast(quick, spell(MethodTouch.INSTANCE, glyph("slow", 1), AugmentAccelerate.INSTANCE));

        // A second caster with its own UUID, so the two charges run side by side.
        ServerPlayer slowCaster = caster(helper, "glyph_decel", GameType.SURVIVAL);
        fund(slowCaster);
        // Moved to the z = 0.5 line, with its own pig at the other end.
        slowCaster.moveTo(helper.absoluteVec(new Vec3(1.5, 2, 0.5)));
        // The second pig sits on the z = 0.5 line, so the two casts cannot touch the wrong target.
        Pig second = helper.spawn(EntityType.PIG, new Vec3(3.5, 2, 0.5));
        second.setNoAi(true);
        aim(slowCaster, second.getBoundingBox().getCenter());
        // Cleared, so the charge record found below belongs to this cast.
        GlyphSessions.clearOutcomes(slowCaster.getUUID());
        cast(slowCaster, spell(MethodTouch.INSTANCE, glyph("slow", 1), AugmentDecelerate.INSTANCE));

        // The charge each session reports, compared exactly.
        int fast = (int) Math.round(nativeTicks * 0.75);
        int slower = (int) Math.round(nativeTicks * 1.25);
        // Checked on the cast tick, so each session must have recorded its charge length when it
        // started.
        helper.assertTrue(GlyphSessions.outcomes(quick.getUUID()).stream()
                        .anyMatch(o -> o.detail().equals("charge " + fast + " ticks")),
                "Accelerate shortens the " + nativeTicks + "-tick charge to " + fast + ": "
                        + GlyphSessions.outcomes(quick.getUUID()));
        helper.assertTrue(GlyphSessions.outcomes(slowCaster.getUUID()).stream()
                        .anyMatch(o -> o.detail().equals("charge " + slower + " ticks")),
                "Decelerate lengthens it to " + slower + ": "
                        + GlyphSessions.outcomes(slowCaster.getUUID()));

        // For the example, 17 ticks: the accelerated Slow has landed, the decelerated one is still
        // charging.
        helper.runAfterDelay(fast + 2, () -> {
            helper.assertTrue(hasEffect(first, "irons_spellbooks:slowed"),
                    "the accelerated Slow lands before the native cast time");
            helper.assertTrue(!hasEffect(second, "irons_spellbooks:slowed"),
                    "the decelerated Slow is still charging");
        });
        // For the example, 28 ticks: the decelerated Slow has landed too; only this check ends the
        // test with success.
        helper.runAfterDelay(slower + 3, () -> {
            helper.assertTrue(hasEffect(second, "irons_spellbooks:slowed"),
                    "the decelerated Slow lands after its longer charge");
            helper.succeed();
        });
    }

    /** Accelerate launches an imported firebolt 25% faster than a plain one. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_accelerateSpeedsAnImportedProjectile(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        double plain = launchSpeed(helper, "glyph_bolt_plain",
                spell(MethodSelf.INSTANCE, glyph("firebolt", 1)));
        // The same spell with Accelerate, cast by another fresh player.
        double fast = launchSpeed(helper, "glyph_bolt_fast",
                spell(MethodSelf.INSTANCE, glyph("firebolt", 1), AugmentAccelerate.INSTANCE));
        // The speed ratio must be 1.25 within 0.01: for example 1.0 plain and 1.25 accelerated.
        helper.assertTrue(Math.abs(fast / plain - 1.25) < 0.01,
                "Accelerate launches the native firebolt 25% faster: " + plain + " vs " + fast);
        helper.succeed();
    }

    /** Extend Time adds two paid pulses to an imported channel, and Duration Down removes two. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 260)
    public static void ironsLoaded_extendTimeAndDurationDownChangeTheChannel(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Three channellers on separate lines at z = 0.5, 2.5 and 4.5; each is Iron's-funded and
        // starts casting at once.
        ServerPlayer base = channeller(helper, "glyph_chan_base", 0.5, spell(
                MethodSelf.INSTANCE, glyph("cone_of_cold", 1)));
        // With Extend Time.
        ServerPlayer longer = channeller(helper, "glyph_chan_ext", 2.5, spell(
                MethodSelf.INSTANCE, glyph("cone_of_cold", 1), AugmentExtendTime.INSTANCE));
        // With Duration Down.
        ServerPlayer shorter = channeller(helper, "glyph_chan_short", 4.5, spell(
                MethodSelf.INSTANCE, glyph("cone_of_cold", 1), AugmentDurationDown.INSTANCE));

        // pulses() fails until a channel has a completion record, so this retries until all three
        // channels have ended.
        helper.succeedWhen(() -> {
            int b = pulses(helper, base);
            int e = pulses(helper, longer);
            int s = pulses(helper, shorter);
            // For example base 5 expects 7 extended.
            helper.assertTrue(e == b + 2, "Extend Time adds two paid pulses: base " + b
                    + ", extended " + e);
            // Clamped at 0: base 5 expects 3, base 1 expects 0.
            helper.assertTrue(s == Math.max(0, b - 2), "Duration Down removes two: base " + b
                    + ", shortened " + s);
        });
    }

    /**
     * A glyph carried inside an exported Iron's scroll heals exactly once, starts Heal's own
     * cooldown, and the carrier's Ars leg and the glyph's leg are each paid once.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_exportedScrollCarryingAGlyph_runsOncePaysEachLegOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Self -> Heal I, the spell the scroll will carry.
        Spell inner = spell(MethodSelf.INSTANCE, glyph("heal", 1));
        // Wraps the Ars spell in an Iron's scroll item; an empty stack means the export failed.
        ItemStack scroll = ArsSpellExportUtil.createIronsScrollCarrier(inner);
        helper.assertTrue(!scroll.isEmpty(), "the export must produce a real Iron's scroll carrier");

        // Survival and funded, so both legs are charged.
        ServerPlayer player = caster(helper, "glyph_nested_scroll", GameType.SURVIVAL);
        fund(player);
        // Ten health, so the heal shows.
        player.setHealth(10.0F);
        // The Ars leg quoted under reusable-book semantics, the carrier policy this scroll path is
        // expected to charge.
        double outer = ImportedGlyphPaymentGameTests.quoteTotal(QuoteService.quote(player,
                ResourceUnit.ARS_MANA, inner.getCost(), QuoteService.currentRules(),
                CarrierPolicy.REUSABLE_BOOK_SEMANTICS));
        double glyphLeg = ImportedGlyphPaymentGameTests.glyphQuote(player,
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "heal"), 1);

        // Combined pools before the scroll is used.
        double start = pools(player);
        // Heals on the caster, counted on the event.
        int[] heals = {0};
        // Counts heal events whose entity is this player.
        Consumer<LivingHealEvent> counter = event -> {
            if (event.getEntity() == player) {
                heals[0]++;
            }
        };
        // Registered only for the request; finally removes it even if the request throws.
        NeoForge.EVENT_BUS.addListener(LivingHealEvent.class, counter);
        try {
            // Uses the scroll through the touch-cast request helper with a hint aimed where the
            // player looks.
            TouchCastGameTests.request(player, scroll, TouchCastGameTests.hintAt(player));
        } finally {
            NeoForge.EVENT_BUS.unregister(counter);
        }

        // Health must have risen and exactly one heal event must have fired.
        helper.assertTrue(player.getHealth() > 10.0F && heals[0] == 1,
                "the nested glyph heals exactly once, got " + heals[0]);
        helper.assertTrue(IronsProxyCastDriver.onNativeCooldown(player, "irons_spellbooks:heal"),
                "the nested glyph starts Heal's own cooldown");
        // For example an outer leg of 20 and a glyph leg of 15 expect 35 spent, within 0.02.
        helper.assertTrue(Math.abs((start - pools(player)) - (outer + glyphLeg)) < 0.02,
                "the carrier's Ars leg and the glyph's leg are each premiumed and paid once: spent "
                        + (start - pools(player)) + ", expected " + outer + " + " + glyphLeg);
        helper.succeed();
    }

    /**
     * An Ars spell carrying a glyph, bound into an Iron's book and cast from the wheel,
     * runs the glyph without taking over the player's own Iron's casting slot.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_boundBookWheelCarryingAGlyph_keepsTheParentCastIntact(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // A new Iron's book to bind the Ars spell into.
        ItemStack book = IronsTableDriver.freshBook();
        // Binds the encoded Self -> Heal spell into the book under the name "Glyph Heal" with
        // school "water" and icon "heart".
        IronsBookBindingUtil.AppendResult bound = IronsBookBindingUtil.appendArsSpellToBook(book,
                CrossCastingHandler.encodeArsSpell(spell(MethodSelf.INSTANCE, glyph("heal", 1))),
                "Glyph Heal", "water", "heart", -1);
        // wasAdded false means nothing was bound, so the wheel cast below would have nothing to
        // select.
        helper.assertTrue(bound.wasAdded(), "binding must add, got " + bound);

        // Survival and funded, so the wheel cast runs on the paid path.
        ServerPlayer player = caster(helper, "glyph_nested_wheel", GameType.SURVIVAL);
        fund(player);
        // Ten health, so the heal shows.
        player.setHealth(10.0F);
        // A negative index means no wheel slot holds the bound proxy.
        int index = IronsProxyCastDriver.proxySlotIndex(book, 1);
        helper.assertTrue(index >= 0, "the bound proxy must occupy a wheel slot");
        // Starts the cast through Iron's own spell selection at the proxy's slot.
        helper.assertTrue(IronsProxyCastDriver.initiateViaSpellSelection(player, book, index),
                "Iron's must start the wheel cast");
        // Drives the wheel cast to its end before the checks.
        IronsProxyCastDriver.tickUntilCastEnds(player);

        helper.assertTrue(player.getHealth() > 10.0F, "the glyph inside the bound spell must heal");
        helper.assertTrue(IronsProxyCastDriver.onNativeCooldown(player, "irons_spellbooks:heal"),
                "the nested glyph starts Heal's own cooldown");
        // The heal must not be reported as the player's own current Iron's cast.
        helper.assertTrue(!IronsProxyCastDriver.castingSpell(player, "irons_spellbooks:heal"),
                "the nested glyph never takes over the player's own Iron's casting slot");
        helper.succeed();
    }

    /** A glyph cast leaves a native Iron's cast that is still charging untouched. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_glyphDoesNotCancelAnUnrelatedNativeCast(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so both the native fireball and the glyph are paid.
        ServerPlayer player = caster(helper, "glyph_beside_native", GameType.SURVIVAL);
        fund(player);
        // Ten health, so the glyph heal shows.
        player.setHealth(10.0F);

        // A book holding the native fireball, cast from slot 0.
        ItemStack fireballBook = IronsProxyCastDriver.nativeBook("irons_spellbooks:fireball");
        // Starts the native fireball charging in the player's own casting slot.
        helper.assertTrue(IronsProxyCastDriver.initiateViaSpellSelection(player, fireballBook, 0),
                "the native fireball must start charging");
        helper.assertTrue(IronsProxyCastDriver.castingSpell(player, "irons_spellbooks:fireball"),
                "the native fireball is charging");

        // The glyph cast runs while the native fireball is still charging.
        cast(player, spell(MethodSelf.INSTANCE, glyph("heal", 1)));
        helper.assertTrue(player.getHealth() > 10.0F, "the glyph runs");
        // The native cast must still be in the player's slot after the glyph has run.
        helper.assertTrue(IronsProxyCastDriver.castingSpell(player, "irons_spellbooks:fireball"),
                "the native fireball cast must still be charging after the glyph ran");
        // Clears the charging fireball so it does not go on past this test.
        IronsProxyCastDriver.resetCastingState(player);
        helper.succeed();
    }

    /** A wall of the given block across the flight line, two blocks thick. */
    private static void wall(GameTestHelper helper, Block block) {
        for (int x = 3; x <= 4; x++) {
            for (int y = 2; y <= 4; y++) {
                for (int z = 0; z <= 4; z++) {
                    // Coordinates are relative; setBlock places them in the test's structure.
                    helper.setBlock(new BlockPos(x, y, z), block);
                }
            }
        }
    }

    /** How much one cast of the spell heals a fresh, funded caster standing at one health. */
    private static float healed(GameTestHelper helper, String scenario, Spell spell) {
        // Each measurement gets its own player from its scenario name, so no cooldown from another
        // measurement applies.
        ServerPlayer player = caster(helper, scenario, GameType.SURVIVAL);
        fund(player);
        // One health, so even a large heal has room to show.
        player.setHealth(1.0F);
        cast(player, spell);
        // Amount healed: for example health 9 after the cast returns 8.
        return player.getHealth() - 1.0F;
    }

    /** The speed of the single projectile the cast launched; the projectile is then discarded. */
    private static double launchSpeed(GameTestHelper helper, String name, Spell spell) {
        // Survival and funded, so the cast is launched on the paid path.
        ServerPlayer player = caster(helper, name, GameType.SURVIVAL);
        fund(player);
        // Aimed up and across the platform, away from any target, so the projectile is still
        // flying when measured.
        aim(player, helper.absoluteVec(new Vec3(4.5, 3.6, 2.5)));
        cast(player, spell);
        // Only the caster's own projectiles near it count.
        java.util.List<net.minecraft.world.entity.projectile.Projectile> launched = helper.getLevel()
                .getEntitiesOfClass(net.minecraft.world.entity.projectile.Projectile.class,
                        player.getBoundingBox().inflate(4.0), p -> p.getOwner() == player);
        // Exactly one; a cast that launched none or several fails here.
        helper.assertTrue(launched.size() == 1,
                name + ": one native projectile must be launched, got " + launched.size());
        // Speed is the length of the motion vector, in blocks per tick.
        double speed = launched.get(0).getDeltaMovement().length();
        // Every counted projectile is removed, so none can hit anything in later measurements.
        launched.forEach(net.minecraft.world.entity.Entity::discard);
        return speed;
    }

    /** One funded caster on its own line, channelling the spell. */
    private static ServerPlayer channeller(GameTestHelper helper, String name, double z, Spell spell) {
        // Each channeller has its own UUID, so its outcome log holds only its own channel.
        ServerPlayer player = caster(helper, name, GameType.SURVIVAL);
        fund(player);
        // Stands at the west edge of its own z line.
        player.moveTo(helper.absoluteVec(new Vec3(0.5, 2, z)));
        // Aims down the same z line, four blocks along x and half a block up.
        aim(player, helper.absoluteVec(new Vec3(4.5, 2.5, z)));
        // Cleared, so pulses() reads this channel's completion record only.
        GlyphSessions.clearOutcomes(player.getUUID());
        cast(player, spell);
        return player;
    }

    /** How many pulses the caster paid before the channel ended, off its completion record. */
    private static int pulses(GameTestHelper helper, ServerPlayer player) {
        // The first COMPLETED outcome, whose detail reports the paid pulses.
        var done = GlyphSessions.outcomes(player.getUUID()).stream()
                .filter(o -> o.outcome() == com.selradex.arsnspells.glyph.runtime.GlyphOutcome.COMPLETED)
                .findFirst();
        // Fails while the channel is still running; succeedWhen callers then retry.
        helper.assertTrue(done.isPresent(),
                player.getGameProfile().getName() + " has not finished channelling");
        // Pulls the number before "paid pulse": "ran out of funds after 1 paid pulse(s)" gives 1.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(\\d+) paid pulse")
                .matcher(done.get().detail());
        // A detail without that phrase fails the test instead of throwing on parse.
        helper.assertTrue(matcher.find(), "unexpected channel detail " + done.get().detail());
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * A projectile that is still in flight does not block casting the same spell again:
     * only the newest cast holds Iron's price, and the unused hold comes back when the
     * projectiles go.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 60)
    public static void ironsLoaded_projectileMiss_theSpellCanBeCastAgainAtOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so both casts pay their Ars legs.
        ServerPlayer player = caster(helper, "glyph_miss_recast", GameType.SURVIVAL);
        fund(player);
        // Aims twenty blocks straight up from the standing point, so both projectiles fly into
        // open air and hit nothing while the checks run.
        aim(player, helper.absoluteVec(STAND.add(0.0, 20.0, 0.0)));

        Spell spell = spell(MethodProjectile.INSTANCE, glyph("firebolt", 1));
        // The Ars leg of one cast on a native carrier.
        double arsLeg = arsLeg(player, spell);
        double glyphLeg = ImportedGlyphPaymentGameTests.glyphQuote(player,
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "firebolt"), 1);

        double start = pools(player);
        // Cleared, so the pending-refusal count below covers only these two casts.
        GlyphSessions.clearOutcomes(player.getUUID());
        // Two casts of the same spell, one right after the other, while the first projectile is
        // still flying.
        cast(player, spell);
        cast(player, spell);
        // Both casts' projectiles within sixteen blocks, collected for the checks and for removal.
        List<EntityProjectileSpell> flying = ownProjectiles(player, 16.0);
        try {
            // No rejection carrying the pending-admission detail may have been recorded.
            helper.assertTrue(rejections(player, "admission: ars_n_spells.glyph.refused.pending") == 0L,
                    "the second cast must not be refused as pending: " + GlyphSessions.outcomes(player.getUUID()));
            helper.assertTrue(flying.size() == 2,
                    "both casts must launch their projectile, found " + flying.size());
            // Exactly one active session holds a price: the newer cast's.
            helper.assertTrue(GlyphSessions.activeFor(player.getUUID()) == 1,
                    "only the newest cast still holds Iron's price, active "
                            + GlyphSessions.activeFor(player.getUUID()));
            // For example an Ars leg of 10 and a glyph leg of 30 expect 10 + 10 + 30 = 50 spent,
            // within 0.02.
            helper.assertTrue(Math.abs((start - pools(player)) - (2.0 * arsLeg + glyphLeg)) < 0.02,
                    "two Ars legs (" + arsLeg + ") and one held glyph leg (" + glyphLeg
                            + ") expected, spent " + (start - pools(player)));
        } finally {
            // In finally, so the projectiles are removed even when an assertion above fails.
            flying.forEach(Entity::discard);
        }

        // Checked right after removal, so removing the projectiles must close both sessions at
        // once.
        helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                "both sessions close with their projectiles");
        // Only the two Ars legs stay spent after the held glyph price comes back.
        helper.assertTrue(Math.abs((start - pools(player)) - 2.0 * arsLeg) < 0.02,
                "the unused Iron's hold comes back, only the Ars legs are kept: " + (start - pools(player)));
        helper.succeed();
    }

    /**
     * Two flights of one spell both land, but only the first landing runs: the second is
     * refused on the cooldown the first started, and the glyph price is paid once.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 100)
    public static void ironsLoaded_twoFlightsOfOneSpell_onlyTheFirstLandingRuns(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so both casts pay.
        ServerPlayer player = caster(helper, "glyph_two_flights", GameType.SURVIVAL);
        fund(player);
        // A 500-health pig, so it survives both chain lightnings.
        Pig pig = sturdyPig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        // Projectile -> Chain Lightning I, cast twice below.
        Spell spell = spell(MethodProjectile.INSTANCE, glyph("chain_lightning", 1));
        double arsLeg = arsLeg(player, spell);
        double glyphLeg = ImportedGlyphPaymentGameTests.glyphQuote(player,
                ResourceLocation.parse(CHAIN_LIGHTNING), 1);

        double start = pools(player);
        // Cleared, so the counts below cover only these two flights.
        GlyphSessions.clearOutcomes(player.getUUID());
        // watchCasts appends Iron's cast ids to this list; the returned handle is passed to
        // stopWatching later.
        List<String> casts = new ArrayList<>();
        Object watch = IronsProxyCastDriver.watchCasts(player, casts);
        // Two casts on the same tick; each launches a projectile at the pig.
        cast(player, spell);
        cast(player, spell);
        // Both projectiles must be in flight within eight blocks of the caster.
        helper.assertTrue(ownProjectiles(player, 8.0).size() == 2,
                "both casts are admitted and fly: " + GlyphSessions.outcomes(player.getUUID()));

        // Waits until no session is open, which means both flights have landed, then runs the
        // checks once.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                        "both flights land and their sessions close"))
                .thenExecute(() -> {
                    // Stops collecting before the checks, so the list is fixed while it is read.
                    IronsProxyCastDriver.stopWatching(watch);
                    var outcomes = GlyphSessions.outcomes(player.getUUID());
                    // Exactly one EFFECT_APPLIED outcome.
                    helper.assertTrue(applied(player) == 1L, "exactly one landing runs: " + outcomes);
                    // Exactly one cooldown refusal: the second landing.
                    helper.assertTrue(rejections(player, COOLDOWN_REFUSAL) == 1L,
                            "the other is refused on the cooldown the first started: " + outcomes);
                    // Chain Lightning appears once in Iron's own casts.
                    helper.assertTrue(casts.stream().filter(CHAIN_LIGHTNING::equals).count() == 1L,
                            "Iron's casts Chain Lightning once: " + casts);
                    // For example an Ars leg of 10 and a glyph leg of 30 expect 50 spent, within
                    // 0.02.
                    helper.assertTrue(Math.abs((start - pools(player)) - (2.0 * arsLeg + glyphLeg)) < 0.02,
                            "two Ars legs (" + arsLeg + ") and the glyph price (" + glyphLeg
                                    + ") once expected, spent " + (start - pools(player)));
                    helper.assertTrue(IronsProxyCastDriver.onNativeCooldown(player, CHAIN_LIGHTNING),
                            "the first landing started Iron's cooldown");
                    // No session is still active once both flights are done.
                    helper.assertTrue(GlyphSessions.activeFor(player.getUUID()) == 0,
                            "nothing is held any more");
                })
                .thenSucceed();
    }

    /**
     * A cooldown started while the projectile is in flight refuses its landing; only the
     * Ars leg is kept.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 100)
    public static void ironsLoaded_cooldownStartedInFlight_refusesTheLanding(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the Ars leg and the hold are both taken.
        ServerPlayer player = caster(helper, "glyph_cd_in_flight", GameType.SURVIVAL);
        fund(player);
        // A sturdy pig, so the landing has a living target.
        Pig pig = sturdyPig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        Spell spell = spell(MethodProjectile.INSTANCE, glyph("chain_lightning", 1));
        // The Ars leg of one cast.
        double arsLeg = arsLeg(player, spell);
        double start = pools(player);
        // Cleared, so the counts below cover only this flight.
        GlyphSessions.clearOutcomes(player.getUUID());
        List<String> casts = new ArrayList<>();
        // Collects Iron's cast ids until stopWatching.
        Object watch = IronsProxyCastDriver.watchCasts(player, casts);
        cast(player, spell);
        // Exactly one projectile must be in flight.
        helper.assertTrue(ownProjectiles(player, 8.0).size() == 1, "the cast is admitted and flies");
        // Starts Iron's cooldown for Chain Lightning while the projectile is still flying.
        IronsProxyCastDriver.startCooldown(player, CHAIN_LIGHTNING);

        // Waits until the session closes, which means the projectile has landed, then checks once.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                        "the projectile lands and its session closes"))
                .thenExecute(() -> {
                    IronsProxyCastDriver.stopWatching(watch);
                    var outcomes = GlyphSessions.outcomes(player.getUUID());
                    // Exactly one refusal with the cooldown detail.
                    helper.assertTrue(rejections(player, COOLDOWN_REFUSAL) == 1L,
                            "the landing is refused on the cooldown: " + outcomes);
                    // Nothing applied and no Iron's cast recorded.
                    helper.assertTrue(applied(player) == 0L && casts.isEmpty(),
                            "no Iron's effect runs at the pig: " + outcomes + " " + casts);
                    // Only the Ars leg stays spent; the glyph's held price has come back.
                    helper.assertTrue(Math.abs((start - pools(player)) - arsLeg) < 0.02,
                            "only the Ars leg (" + arsLeg + ") is kept, the glyph price is given back; spent "
                                    + (start - pools(player)));
                })
                .thenSucceed();
    }

    /** The same glyph twice in one instant cast runs twice, not refused by its own cooldown. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_sameGlyphTwiceInOneCast_bothRun(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the instant cast is paid.
        ServerPlayer player = caster(helper, "glyph_twice_one", GameType.SURVIVAL);
        fund(player);
        // A sturdy pig, so it survives two chain lightnings.
        Pig pig = sturdyPig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        // Cleared, so only this cast's outcomes are counted.
        GlyphSessions.clearOutcomes(player.getUUID());
        List<String> casts = new ArrayList<>();
        // Collects Iron's cast ids; stopped in finally even if the cast throws.
        Object watch = IronsProxyCastDriver.watchCasts(player, casts);
        try {
            // One Touch cast carrying the same glyph twice, both resolving in the same instant
            // cast.
            cast(player, spell(MethodTouch.INSTANCE, glyph("chain_lightning", 1), glyph("chain_lightning", 1)));
        } finally {
            IronsProxyCastDriver.stopWatching(watch);
        }

        var outcomes = GlyphSessions.outcomes(player.getUUID());
        // Both occurrences must be recorded as EFFECT_APPLIED.
        helper.assertTrue(applied(player) == 2L, "both occurrences run: " + outcomes);
        // Iron's must report Chain Lightning twice.
        helper.assertTrue(casts.stream().filter(CHAIN_LIGHTNING::equals).count() == 2L,
                "Iron's casts Chain Lightning twice: " + casts);
        // The cooldown started by the first occurrence must not refuse the second.
        helper.assertTrue(rejections(player, COOLDOWN_REFUSAL) == 0L,
                "a cooldown the cast started itself refuses none of its own executions: " + outcomes);
        // Nothing remains open after the instant cast.
        helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                "the instant cast's session closes");
        helper.succeed();
    }

    /** While a charged glyph is still charging, a second cast of the same spell is refused as pending. */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 100)
    public static void ironsLoaded_chargingChild_stillRefusesItsSpell(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the charge holds a price.
        ServerPlayer player = caster(helper, "glyph_charge_again", GameType.SURVIVAL);
        fund(player);
        // A sturdy pig as the touched target.
        Pig pig = sturdyPig(helper);
        aim(player, pig.getBoundingBox().getCenter());

        // Cleared, so the pending-refusal count covers only this test.
        GlyphSessions.clearOutcomes(player.getUUID());
        Spell spell = spell(MethodTouch.INSTANCE, glyph("fireball", 1));
        cast(player, spell);
        // One pending continuation means the fireball is charging.
        helper.assertTrue(GlyphSessions.continuationsFor(player.getUUID()) == 1,
                "Fireball is a long cast: it charges");

        // The same spell again while the first is still charging.
        cast(player, spell);
        var outcomes = GlyphSessions.outcomes(player.getUUID());
        // Exactly one rejection with the pending-admission detail.
        helper.assertTrue(rejections(player, "admission: ars_n_spells.glyph.refused.pending") == 1L,
                "the second cast is refused while the first one's Fireball charges: " + outcomes);
        // Still a single session: the refused cast opened none.
        helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).size() == 1,
                "the refused cast opens no session");
        // The first charge still has its one continuation.
        helper.assertTrue(GlyphSessions.continuationsFor(player.getUUID()) == 1,
                "and the charge is untouched");

        // Closes every session for the player with a "test end" reason, so the charge is cancelled
        // before the test ends.
        GlyphSessions.closeAllFor(player.getUUID(), "test end");
        // Retried until no continuation remains, within the 100-tick timeout.
        helper.succeedWhen(() -> helper.assertTrue(GlyphSessions.continuationsFor(player.getUUID()) == 0,
                "the cancelled charge ends"));
    }

    /**
     * A projectile landing after its session expired is refused as expired: nothing runs
     * and nothing more is paid.
     */
    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 200)
    public static void ironsLoaded_lateDelivery_afterItsSessionExpired_saysSo(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Survival and funded, so the Ars leg is paid at launch.
        ServerPlayer player = caster(helper, "glyph_late_expired", GameType.SURVIVAL);
        fund(player);
        // A sturdy pig, the target the projectile is later moved onto.
        Pig pig = sturdyPig(helper);
        // Aimed straight up, so the projectile meets nothing before it is parked.
        aim(player, helper.absoluteVec(STAND.add(0.0, 20.0, 0.0)));

        // Projectile -> Chain Lightning I.
        Spell spell = spell(MethodProjectile.INSTANCE, glyph("chain_lightning", 1));
        // The Ars leg, the only amount that should stay spent.
        double arsLeg = arsLeg(player, spell);
        double start = pools(player);
        // Cleared, so the expiry refusal counted below is this cast's.
        GlyphSessions.clearOutcomes(player.getUUID());
        cast(player, spell);
        // The caster's projectiles within eight blocks; exactly one is expected.
        List<EntityProjectileSpell> flying = ownProjectiles(player, 8.0);
        helper.assertTrue(flying.size() == 1, "the cast is admitted and flies");
        // Keeps the projectile still in the air so it cannot land before its session expires.
        hover(helper, flying.get(0));
        // Pushes the session past its lifetime bound while the projectile hovers.
        GlyphSessions.expireForTesting(player.getUUID());
        List<String> casts = new ArrayList<>();
        // Collecting starts only after the expiry, so any Iron's cast from here on counts against
        // the test.
        Object watch = IronsProxyCastDriver.watchCasts(player, casts);

        // First waits for the expired session to close.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                        "the lifetime bound closes the session"))
                .thenExecute(() -> {
                    // Once the session is closed, only the Ars leg stays spent.
                    helper.assertTrue(Math.abs((start - pools(player)) - arsLeg) < 0.02,
                            "the expired cast's glyph hold is given back, spent " + (start - pools(player)));
                    // Only then is the projectile dropped onto the pig.
                    landOn(flying.get(0), pig);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        rejections(player, "ars_n_spells.glyph.refused.expired") == 1L,
                        "the late landing is refused as expired: " + GlyphSessions.outcomes(player.getUUID())))
                .thenExecute(() -> {
                    // Stops collecting and removes the projectile before the last checks.
                    IronsProxyCastDriver.stopWatching(watch);
                    flying.forEach(Entity::discard);
                    // No Iron's cast and nothing applied.
                    helper.assertTrue(casts.isEmpty() && applied(player) == 0L, "nothing runs: " + casts);
                    // The pools are where they were after the expiry refund, so nothing more was
                    // paid.
                    helper.assertTrue(Math.abs((start - pools(player)) - arsLeg) < 0.02,
                            "and nothing more is paid, spent " + (start - pools(player)));
                })
                .thenSucceed();
    }

    /**
     * With a long projectile lifespan the session lives as long as the flight, so a landing
     * after 95 seconds still runs its glyph.
     */
    @GameTest(template = "platform", batch = LIFESPAN_BATCH, timeoutTicks = 2600)
    public static void ironsLoaded_longProjectileLifespan_aLateLandingStillRuns(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The projectile lifespan config value of Ars's projectile method.
        ModConfigSpec.IntValue lifespan = MethodProjectile.INSTANCE.PROJECTILE_TTL;
        // Remember the configured value once, so the batch can restore it.
        if (lifespanBeforeBatch == null) {
            lifespanBeforeBatch = lifespan.get();
        }
        // Sets the lifespan to 150; the lifetime check below is built from that same number.
        TestConfig.set(lifespan, 150);

        ServerPlayer player = caster(helper, "glyph_long_flight", GameType.SURVIVAL);
        // Survival and funded, so the cast runs on the paid path.
        fund(player);
        Pig pig = sturdyPig(helper);
        // Aimed straight up so the projectile meets nothing before it is parked.
        aim(player, helper.absoluteVec(STAND.add(0.0, 20.0, 0.0)));
        // Cleared, so only this flight's outcomes are counted.
        GlyphSessions.clearOutcomes(player.getUUID());
        cast(player, spell(MethodProjectile.INSTANCE, glyph("chain_lightning", 1)));
        // Exactly one projectile must be in flight.
        List<EntityProjectileSpell> flying = ownProjectiles(player, 8.0);
        helper.assertTrue(flying.size() == 1, "the cast is admitted and flies");
        // Parks the projectile in the air so it stays in flight for the whole wait.
        hover(helper, flying.get(0));

        List<GlyphCastSession> sessions = GlyphSessions.forPlayer(player.getUUID());
        // The single session's lifetime must be what GlyphSessions derives for a 150-second
        // flight.
        helper.assertTrue(sessions.size() == 1
                        && sessions.get(0).lifetimeTicks() == GlyphSessions.lifetimeFor(150L),
                "the session lives as long as a 150-second flight plus the margin: "
                        + (sessions.isEmpty() ? "none" : sessions.get(0).lifetimeTicks()));

        // Game time at launch; the wait below measures from this tick.
        long launched = helper.getLevel().getGameTime();
        List<String> casts = new ArrayList<>();
        // Collects Iron's cast ids until stopWatching.
        Object watch = IronsProxyCastDriver.watchCasts(player, casts);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(helper.getLevel().getGameTime() - launched >= 1900L,
                        "waiting past the old 90-second bound"))
                .thenExecute(() -> {
                    // The projectile must still exist and its session must still be open.
                    helper.assertTrue(!flying.get(0).isRemoved()
                                    && GlyphSessions.forPlayer(player.getUUID()).size() == 1,
                            "after 95 seconds the projectile still flies and its session is open");
                    // Then it is dropped onto the pig.
                    landOn(flying.get(0), pig);
                })
                .thenWaitUntil(() -> helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                        "the late landing closes the session"))
                .thenExecute(() -> {
                    // Stops collecting and removes the projectile before reading the results.
                    IronsProxyCastDriver.stopWatching(watch);
                    flying.forEach(Entity::discard);
                    var outcomes = GlyphSessions.outcomes(player.getUUID());
                    // Exactly one EFFECT_APPLIED outcome for the late landing.
                    helper.assertTrue(applied(player) == 1L, "the late landing runs its glyph: " + outcomes);
                    // Iron's reports one Chain Lightning cast.
                    helper.assertTrue(casts.stream().filter(CHAIN_LIGHTNING::equals).count() == 1L,
                            "Iron's casts Chain Lightning: " + casts);
                })
                .thenSucceed();
    }

    /** Restores the projectile lifespan the lifespan batch changed. */
    @AfterBatch(batch = LIFESPAN_BATCH)
    public static void afterLifespanBatch(ServerLevel level) {
        // The volatile field is read once into a local, so the null check and the restore use the
        // same value.
        Integer before = lifespanBeforeBatch;
        // Null means the lifespan test never recorded a value, for example when it returned early
        // without Iron's, so there is nothing to restore.
        if (before == null) {
            return;
        }
        // Puts back the lifespan recorded before the batch.
        TestConfig.set(MethodProjectile.INSTANCE.PROJECTILE_TTL, before);
        // Cleared, so the next run of the batch records a fresh value.
        lifespanBeforeBatch = null;
    }

    // ------------------------------------------------------------------
    // Scenario building blocks
    // ------------------------------------------------------------------

    /** The quoted Ars leg of the spell on a native carrier. */
    private static double arsLeg(ServerPlayer player, Spell spell) {
        // Quoted in Ars mana with the native-only carrier policy under the current rules.
        return ImportedGlyphPaymentGameTests.quoteTotal(QuoteService.quote(player,
                ResourceUnit.ARS_MANA, spell.getCost(), QuoteService.currentRules(),
                CarrierPolicy.NATIVE_ONLY));
    }

    /** A still pig at the target point with 500 health, so it survives several hits. */
    private static Pig sturdyPig(GameTestHelper helper) {
        // Spawned at TARGET with no AI, like every pig here.
        Pig pig = pig(helper);
        AttributeInstance maxHealth = pig.getAttribute(Attributes.MAX_HEALTH);
        // An absent max-health attribute is skipped, leaving the pig's default health.
        if (maxHealth != null) {
            // The base maximum is raised first, because setHealth caps health at the maximum.
            maxHealth.setBaseValue(500.0);
        }
        // Full at 500, so several spell hits cannot kill it.
        pig.setHealth(500.0F);
        return pig;
    }

    /** The Ars spell projectiles the player owns within the radius. */
    private static List<EntityProjectileSpell> ownProjectiles(ServerPlayer player, double radius) {
        // Only Ars spell projectiles whose owner is exactly this player, inside the player's box
        // grown by the radius on every side.
        return player.level().getEntitiesOfClass(EntityProjectileSpell.class,
                player.getBoundingBox().inflate(radius), projectile -> projectile.getOwner() == player);
    }

    /** Park the projectile in the air above the platform, without gravity or motion. */
    private static void hover(GameTestHelper helper, EntityProjectileSpell projectile) {
        // Eight blocks above a platform corner, away from every target.
        Vec3 spot = helper.absoluteVec(new Vec3(0.5, 8.0, 0.5));
        // Without this flag the projectile would fall even with zero motion.
        projectile.isNoGravity = true;
        // Zero motion, so it stays at the spot until moved.
        projectile.setDeltaMovement(Vec3.ZERO);
        // Moves it to the parking spot, in world coordinates.
        projectile.setPos(spot.x, spot.y, spot.z);
    }

    /** Drop the projectile onto the target from just above it. */
    private static void landOn(EntityProjectileSpell projectile, Entity target) {
        // Half a block above the target's top: for a 0.9-tall pig, 1.4 blocks above the box
        // centre.
        Vec3 above = target.getBoundingBox().getCenter().add(0.0, target.getBbHeight() + 0.5, 0.0);
        projectile.setPos(above.x, above.y, above.z);
        // A downward speed of 0.8 blocks per tick brings it into the target within about two
        // ticks.
        projectile.setDeltaMovement(0.0, -0.8, 0.0);
    }

    /** How many glyph executions applied their effect for the player. */
    private static long applied(ServerPlayer player) {
        // Counts every EFFECT_APPLIED outcome in the player's log, so callers clear the log before
        // the cast they measure.
        return GlyphSessions.outcomes(player.getUUID()).stream()
                .filter(o -> o.outcome() == GlyphOutcome.EFFECT_APPLIED)
                .count();
    }

    /** How many of the player's glyph executions were rejected with exactly this detail. */
    private static long rejections(ServerPlayer player, String detail) {
        // Exact match on the detail, unlike tests that check with contains; passing the full
        // string avoids counting other rejections.
        return GlyphSessions.outcomes(player.getUUID()).stream()
                .filter(o -> o.outcome() == GlyphOutcome.REJECTED && detail.equals(o.detail()))
                .count();
    }

    /** The imported glyph for an Iron's spell at one level. */
    static ImportedIronEffect glyph(String spellPath, int level) {
        // Looks up the registered glyph by Iron's spell id and level; every call with the same
        // arguments asks for the same key.
        return ImportedGlyphRegistration.effect(new ImportedGlyphKey(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("irons_spellbooks", spellPath),
                level));
    }

    /** A spell of the given parts. */
    static Spell spell(AbstractSpellPart... parts) {
        // Parts keep the order given, which is the recipe order the spell resolves in.
        return new Spell(parts);
    }

    /** Load a spell into a creative book in the player's main hand and cast it from the book. */
    static void cast(ServerPlayer player, Spell spell) {
        // A new creative spellbook for every cast.
        ItemStack book = new ItemStack(ItemsRegistry.CREATIVE_SPELLBOOK.get());
        // The spell is written into the book's stack before the book is handed to the player.
        SpellCasterRegistry.from(book).setSpell(spell).saveToStack(book);
        // In the main hand, because the cast below is made from that hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Casts through the book's own caster, the same path as casting from a held book.
        SpellCasterRegistry.from(book).castSpell(player.level(), player, InteractionHand.MAIN_HAND, null);
    }

    /**
     * A caster in the scenario's own mode and a clean state.
     *
     * <p>Each scenario gets its own name and therefore its own player UUID, so records
     * keyed by UUID are not shared between tests.
     */
    static ServerPlayer caster(GameTestHelper helper, String name, GameType mode) {
        // A game profile name is capped at sixteen characters; truncate longer scenario names.
        String safe = name.length() > 16 ? name.substring(0, 16) : name;
        // Stable per scenario.
        ServerPlayer player = TestPlayers.get(helper.getLevel(), new GameProfile(
                UUID.nameUUIDFromBytes(("ans_gametest/" + name).getBytes(StandardCharsets.UTF_8)), safe));
        // Every caster starts at STAND; tests that need another line move it afterwards.
        player.moveTo(helper.absoluteVec(STAND));
        // The mode decides whether casts are charged.
        player.setGameMode(mode);
        // Nothing an earlier occupant of this player equipped or left charging is carried in.
        player.setHealth(player.getMaxHealth());
        // Both hands emptied, so no book from an earlier run stays held.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // Clears effects such as slowed or abyssal shroud that an earlier run left on this UUID.
        player.removeAllEffects();
        // Ends any Iron's cast still in the player's slot.
        IronsProxyCastDriver.resetCastingState(player);
        // Clears Iron's cooldowns, so an earlier run of this scenario cannot refuse the first
        // cast.
        clearCooldowns(player);
        // Closes any open session with a "test reset" reason; the outcome log is not cleared here,
        // which is why tests that count outcomes clear it themselves.
        GlyphSessions.closeAllFor(player.getUUID(), "test reset");
        return player;
    }

    /** Clears Iron's cooldowns; a no-op without Iron's. */
    static void clearCooldowns(ServerPlayer player) {
        // Checked first, so no Iron's class is touched when the mod is absent.
        if (IronsCompat.isLoaded()) {
            IronsProxyCastDriver.clearCooldowns(player);
        }
    }

    /** A still pig at the target point. */
    static Pig pig(GameTestHelper helper) {
        // Spawned at the relative TARGET point.
        Pig pig = helper.spawn(EntityType.PIG, TARGET);
        // No AI, so it stays on the line it was spawned on.
        pig.setNoAi(true);
        return pig;
    }

    /** Point the caster's eyes, and its head, at a world position. */
    static void aim(ServerPlayer player, Vec3 at) {
        // Turns the body's yaw and pitch so the eyes face the point.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
        // The head yaw is copied from the body, so head and body face the same way.
        player.setYHeadRot(player.getYRot());
    }

    /** Both pools, filled to 10000. */
    static void fund(ServerPlayer player) {
        // The Ars mana capability is accessed inside this wrapper; the lambda returns null because
        // only its side effect is needed.
        NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
            var mana = CapabilityRegistry.getMana(player);
            // The maximum is set before the current amount, so 10000 is not capped by a lower
            // maximum.
            mana.setMaxMana(10000);
            mana.setMana(10000.0);
            return null;
        });
        // Same order for Iron's: maximum first, then current mana.
        IronsProxyCastDriver.setMaxIronsMana(player, 10000.0);
        IronsProxyCastDriver.setIronsMana(player, 10000.0F);
    }

    /** The whole of what the player can spend: Ars mana plus Iron's mana. */
    static double pools(ServerPlayer player) {
        // Ars mana read inside the same wrapper used for funding.
        double ars = NativeManaAccess.with(player, ResourceUnit.ARS_MANA,
                () -> CapabilityRegistry.getMana(player).getCurrentMana());
        // Both pools are added as plain numbers, so every payment check here works on the combined
        // total.
        return ars + IronsProxyCastDriver.ironsMana(player);
    }

    /** Whether the entity has the mob effect with this id; an unregistered id counts as absent. */
    static boolean hasEffect(LivingEntity entity, String id) {
        // An id that fails to parse throws; a well-formed id with no registered effect gives an
        // empty holder.
        var holder = BuiltInRegistries.MOB_EFFECT.getHolder(net.minecraft.resources.ResourceLocation.parse(id));
        // An absent holder counts as not having the effect.
        return holder.isPresent() && entity.hasEffect(holder.get());
    }
}
