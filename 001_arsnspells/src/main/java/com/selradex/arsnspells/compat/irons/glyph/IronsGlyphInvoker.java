/*
 * Casts an Iron's Spells spell for a glyph invocation through that mod's own checks, events,
 * payment, cooldown and recast bookkeeping. invoke applies shared gates, then either runs an
 * instant spell inline inside pushed targeting and payment scopes, or registers a chain child
 * whose native cast begin starts at once, or later once a cross-proxy parent frees the casting
 * slot. While a child's native cast runs, each invocation is wrapped by enterChildInvocation and
 * exitChildInvocation, which re-check authorization, push the same scopes and record effect and
 * completion on the child. deliver, used by both paths, moves spawned projectiles and summons onto
 * the invocation's target.
 */
package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.glyph.GlyphAdmission;
import com.selradex.arsnspells.glyph.GlyphCastSession;
import com.selradex.arsnspells.glyph.GlyphChildren;
import com.selradex.arsnspells.glyph.GlyphExecutionPolicy;
import com.selradex.arsnspells.glyph.GlyphFamily;
import com.selradex.arsnspells.glyph.GlyphInvocation;
import com.selradex.arsnspells.glyph.GlyphRoute;
import com.selradex.arsnspells.glyph.GlyphSessions;
import com.selradex.arsnspells.glyph.ImportedExecutionScope;
import com.selradex.arsnspells.spell.irons.ArsCrossProxySpell;
import com.selradex.arsnspells.spell.target.CastTargetKind;
import com.selradex.arsnspells.spell.target.ValidatedCastTarget;
import com.selradex.arsnspells.util.LogPrivacy;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastResult;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.config.ServerConfigs;
import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;
import io.redspace.ironsspellbooks.network.casting.OnClientCastPacket;
import io.redspace.ironsspellbooks.setup.PacketDistributor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invokes an Iron's spell for a glyph through Iron's own casting mechanics:
 * instant spells run inline, other spells start a native cast as a chain child.
 */
final class IronsGlyphInvoker {

    private static final Logger LOGGER = LoggerFactory.getLogger(IronsGlyphInvoker.class);

    static final int MAX_CHILD_WAIT_TICKS = 40;

    private IronsGlyphInvoker() {}

    /**
     * Gates run cheapest-first: an unresolvable spell, Iron's adventure-mode setting, then Iron's
     * learning rule; only after all pass is the player's MagicData fetched and the instant flag
     * chooses inline casting or a chain child.
     */
    static IronGlyphBridge.InvocationOutcome invoke(GlyphInvocation invocation) {
        ServerPlayer player = invocation.caster();
        AbstractSpell spell = IronsGlyphRuntime.spell(invocation.definition().spell());
        if (spell == null) {
            return IronGlyphBridge.InvocationOutcome.rejected(
                    "message.ars_n_spells.glyph.dormant.spell_missing");
        }
        if (ServerConfigs.DISABLE_ADVENTURE_MODE_CASTING.get()
                && player.f_8941_.m_9290_() == GameType.ADVENTURE) {
            // Reuses Iron's own error key so the refusal reads the same as a native cast.
            return IronGlyphBridge.InvocationOutcome.rejected("ui.irons_spellbooks.cast_error_adventure");
        }
        if (spell.requiresLearning() && !spell.isLearned(player)) {
            // Iron's own learning requirement.
            return IronGlyphBridge.InvocationOutcome.rejected(
                    "message.ars_n_spells.glyph.requires_irons_learning");
        }

        MagicData data = MagicData.getPlayerMagicData(player);
        if (!invocation.definition().instant()) {
            return startChild(invocation, spell, data);
        }
        return runInstant(invocation, spell, data);
    }

    private static IronGlyphBridge.InvocationOutcome runInstant(GlyphInvocation invocation,
                                                                AbstractSpell spell, MagicData data) {
        ServerPlayer player = invocation.caster();
        Level level = player.m_9236_();
        int castLevel = invocation.nativeLevel();

        // Saved before anything touches it, so the finally block can hand the caller back exactly
        // this object.
        ICastData previousCastData = data.getAdditionalCastData();
        IronTargetingScope.Scope targeting = IronTargetingScope.push(invocation);
        ImportedExecutionScope.Frame paymentFrame =
                ImportedExecutionScope.push(player.m_20148_(), invocation.payment().route());
        boolean effectStarted = false;
        try {
            // Cleared so the pre-cast check and onCast start from no cast data rather than
            // whatever an earlier cast left behind.
            data.setAdditionalCastData(null);
            // Pre-cast validation: Iron's own gate.
            if (!spell.checkPreCastConditions(level, castLevel, player, data)) {
                return IronGlyphBridge.InvocationOutcome.rejected(
                        "message.ars_n_spells.glyph.refused.no_valid_target");
            }
            // Addon veto.
            if (MinecraftForge.EVENT_BUS.post(
                    new SpellPreCastEvent(player, spell.getSpellId(), castLevel,
                            spell.getSchoolType(), CastSource.SPELLBOOK))) {
                return IronGlyphBridge.InvocationOutcome.rejected(
                        "message.ars_n_spells.glyph.refused.vetoed");
            }
            // Read before the cast; a recast already pending for this spell makes this cast free.
            boolean recast = data.getPlayerRecasts().hasRecastForSpell(spell.getSpellId());
            // Listeners may change mana cost and spell level on this event, so payment, onCast and
            // the outcome all read them back from castEvent instead of castLevel.
            SpellOnCastEvent castEvent = new SpellOnCastEvent(player, spell.getSpellId(), castLevel,
                    spell.getManaCost(castLevel), spell.getSchoolType(), CastSource.SPELLBOOK);
            MinecraftForge.EVENT_BUS.post(castEvent);
            // Free when recasting, or when the player passes the m_7500_ check and the creative
            // mana-cost setting is off; in every other case the full event cost is charged.
            boolean free = recast || (player.m_7500_() && !ServerConfigs.CREATIVE_MANA_COST.get());
            if (!invocation.payment().payAtEffect(castEvent.getManaCost(),
                    castEvent.getSpellLevel(), free)) {
                Component refusal = invocation.payment().refusal();
                // A fallback shortage message is built only when the animus mod is loaded;
                // otherwise no chat message is sent here and the shortage key is returned instead.
                if (refusal == null && ModList.get().isLoaded("animus")) {
                    refusal = GlyphAdmission.withManaOnlyNote(
                            Component.m_237110_(
                            "message.ars_n_spells.glyph.refused.shortage",
                            new Object[]{invocation.definition().spellName() + " "
                                    + invocation.definition().levelNumeral()}));
                }
                if (refusal != null) {
                    player.m_5661_(refusal.m_6881_().m_130940_(ChatFormatting.RED), true);
                }
                // An empty key signals that the player has already been shown the refusal.
                return IronGlyphBridge.InvocationOutcome.rejected(refusal == null
                        ? "message.ars_n_spells.glyph.refused.shortage" : "");
            }
            // Set only once payment succeeded, so the finally block never releases a payment that
            // the effect consumed.
            effectStarted = true;

            // Native effect
            Throwable failure = null;
            try {
                spell.onCast(level, castEvent.getSpellLevel(), player, CastSource.SPELLBOOK, data);
                deliver(targeting, invocation);
            } catch (RuntimeException | LinkageError thrown) {
                failure = thrown;
                LOGGER.warn("[Glyph] {} threw after its effect began for {}: {}",
                        invocation.definition().key(), LogPrivacy.token(player.m_20148_()), thrown.toString());
                LOGGER.debug("[Glyph] failure", thrown);
            }

            // Post-cast bookkeeping: recasts and cooldown.
            boolean consumedRecast = data.getPlayerRecasts().hasRecastForSpell(spell.getSpellId());
            if (recast && consumedRecast) {
                data.getPlayerRecasts().decrementRecastCount(spell.getSpellId());
            } else if (!consumedRecast
                    && (!player.m_7500_() || ServerConfigs.CREATIVE_COOLDOWN.get())) {
                MagicHelper.MAGIC_MANAGER.addCooldown(player, spell, CastSource.SPELLBOOK);
            }

            if (failure != null) {
                return new IronGlyphBridge.InvocationOutcome(
                        IronGlyphBridge.InvocationOutcome.Status.FAILED_AFTER_PAYMENT,
                        "message.ars_n_spells.glyph.refused.failed", castEvent.getSpellLevel());
            }
            // Sends the cast data onCast left behind, before the finally block swaps the saved
            // data back in.
            PacketDistributor.sendToPlayer(player, new OnClientCastPacket(
                    spell.getSpellId(), castEvent.getSpellLevel(), CastSource.SPELLBOOK,
                    data.getAdditionalCastData()));
            return new IronGlyphBridge.InvocationOutcome(
                    IronGlyphBridge.InvocationOutcome.Status.EFFECT_APPLIED, "",
                    castEvent.getSpellLevel());
        } finally {
            // Scopes are popped in reverse of their push order.
            ImportedExecutionScope.pop(paymentFrame);
            IronTargetingScope.pop(targeting);
            // Restore the cast data that was there before this invocation.
            if (data.getAdditionalCastData() != previousCastData) {
                data.resetAdditionalCastData();
            }
            data.setAdditionalCastData(previousCastData);
            if (!effectStarted) {
                // Fail closed: no effect, no payment.
                invocation.payment().releaseIfUnpaid();
            }
        }
    }

    private static IronGlyphBridge.InvocationOutcome startChild(GlyphInvocation invocation,
                                                                AbstractSpell spell, MagicData data) {
        // At most one pending chain child per player; a busy player is refused before anything is
        // registered.
        ServerPlayer player = invocation.caster();
        if (GlyphChildren.busy(player.m_20148_())) {
            return IronGlyphBridge.InvocationOutcome.rejected(
                    "message.ars_n_spells.glyph.refused.child_busy");
        }
        // A running cross-proxy parent leaves the child registered with a deferred start; any
        // other occupant of the casting slot is refused outright.
        if (data.isCasting()) {
            // Only a running cross-proxy parent lets the child wait for the
            // slot; it starts deferred once the slot frees.
            AbstractSpell occupant = IronsGlyphRuntime.spell(
                    new ResourceLocation(data.getCastingSpellId()));
            boolean parentOccupant = occupant instanceof ArsCrossProxySpell;
            if (!parentOccupant) {
                return IronGlyphBridge.InvocationOutcome.rejected(
                        "message.ars_n_spells.glyph.refused.slot_busy");
            }
            GlyphChildren.Child child = GlyphChildren.register(invocation);
            child.pendingStart = c -> begin(c);
            return new IronGlyphBridge.InvocationOutcome(
                    IronGlyphBridge.InvocationOutcome.Status.ACCEPTED_PENDING, "");
        }
        // Registered before begin so the native hooks can find the child; a failed start forgets
        // it again and returns an empty key, since begin already messages refusals it detects.
        GlyphChildren.Child child = GlyphChildren.register(invocation);
        if (!begin(child)) {
            GlyphChildren.forget(player.m_20148_());
            return IronGlyphBridge.InvocationOutcome.rejected("");
        }
        return new IronGlyphBridge.InvocationOutcome(
                IronGlyphBridge.InvocationOutcome.Status.ACCEPTED_PENDING, "");
    }

    /** Start the child's native cast (also used deferred, once the slot frees). */
    static boolean begin(GlyphChildren.Child child) {
        // Returns whether Iron's cast actually started and records that on the child; a false
        // result from the early checks leaves the child's fields untouched.
        GlyphInvocation invocation = child.invocation;
        ServerPlayer player = invocation.caster();
        AbstractSpell spell = IronsGlyphRuntime.spell(child.spell);
        if (spell == null || player.m_213877_()) {
            return false;
        }
        MagicData data = MagicData.getPlayerMagicData(player);
        // A deferred start can run while the slot is still taken, so this is checked again here.
        if (data.isCasting()) {
            return false;
        }
        // Re-check authorization right before the cast starts.
        String refusal = authorize(child);
        if (refusal != null) {
            refuse(player, invocation, refusal);
            return false;
        }
        // Payment is handed to Iron's native pipeline; the route frame tells
        // it how to pay.
        GlyphRoute paying = invocation.payment().route();
        invocation.payment().releaseForNativePipeline();
        IronTargetingScope.Scope targeting = IronTargetingScope.push(invocation);
        targeting.child = child;
        boolean started;
        boolean auraCharged;
        // Marking the child as initiating, with the targeting scope pointing at it, lets native
        // hooks tie this cast to the child; both are undone in the finally block.
        GlyphChildren.initiating(child);
        ImportedExecutionScope.Frame frame = ImportedExecutionScope.push(player.m_20148_(), paying);
        try {
            // With no caster tool an empty stack is passed.
            ItemStack tool = invocation.casterTool() == null
                    ? ItemStack.f_41583_ : invocation.casterTool();
            started = spell.attemptInitiateCast(tool, invocation.nativeLevel(), player.m_9236_(),
                    player, CastSource.SPELLBOOK, true, child.slotTag);
            // Read inside the try, while the frame is still pushed.
            auraCharged = frame.auraCharged();
        } finally {
            ImportedExecutionScope.pop(frame);
            GlyphChildren.initiating(null);
            IronTargetingScope.pop(targeting);
        }
        // On the aura route a cast that started without the frame being charged is cancelled on
        // the server and reported, so the spell never runs unpaid.
        if (started && paying == GlyphRoute.AURA_NATIVE && !auraCharged) {
            // Started, but the aura route was never charged.
            Utils.serverSideCancelCast(player);
            refuse(player, invocation, "message.ars_n_spells.glyph.refused.aura_not_charged");
            child.started = false;
            child.pendingStart = null;
            return false;
        } else if (!started && LOGGER.isDebugEnabled()) {
            // Log which of Iron's gates refused the start.
            CastResult check = spell.canBeCastedBy(invocation.nativeLevel(), CastSource.SPELLBOOK,
                    data, player);
            LOGGER.debug("[Glyph] Iron's refused to start {} for {}: {} {}",
                    child.spell, LogPrivacy.token(player.m_20148_()), check.type,
                    check.message == null ? "" : check.message.getString());
        }
        child.started = started;
        child.pendingStart = null;
        return started;
    }

    /**
     * Returns null when the child may proceed, otherwise a refusal key; a missing session or
     * recipe occurrence both count as no session, and self-form invocations are checked without a
     * hit.
     */
    private static String authorize(GlyphChildren.Child child) {
        GlyphInvocation invocation = child.invocation;
        GlyphCastSession session = GlyphSessions.byId(child.sessionId);
        if (session == null) {
            return "message.ars_n_spells.glyph.refused.no_session";
        }
        GlyphCastSession.Occurrence occurrence = session.occurrence(child.recipeIndex);
        if (occurrence == null) {
            return "message.ars_n_spells.glyph.refused.no_session";
        }
        return GlyphExecutionPolicy.refusal(invocation.caster(), session, occurrence,
                invocation.caster().m_9236_(),
                invocation.selfForm() ? null : invocation.hit(),
                invocation.form());
    }

    /**
     * Shows the key in red with the spell name and level numeral as its single argument, and logs
     * it at debug level.
     */
    private static void refuse(ServerPlayer player, GlyphInvocation invocation, String key) {
        player.m_5661_(Component.m_237110_(key,
                new Object[]{invocation.definition().spellName() + " "
                        + invocation.definition().levelNumeral()})
                .m_130940_(ChatFormatting.RED), true);
        LOGGER.debug("[Glyph] {} refused for {}: {}",
                invocation.definition().key(), LogPrivacy.token(player.m_20148_()), key);
    }

    /**
     * Enter the targeting and payment scopes for a started chain child's
     * native invocation. Returns null when the cast is not such a child.
     */
    static IronTargetingScope.Scope enterChildInvocation(ServerPlayer player, AbstractSpell spell) {
        // The child is matched by player, spell resource and Iron's casting equipment slot; null
        // tells the caller this is not an active chain child, so no scopes are pushed.
        MagicData data = MagicData.getPlayerMagicData(player);
        GlyphChildren.Child child = GlyphChildren.forNativeCast(
                player.m_20148_(), spell.getSpellResource(), data.getCastingEquipmentSlot());
        if (child == null || !child.started || child.finished) {
            return null;
        }
        // Re-check authorization at each invocation.
        String refusal = authorize(child);
        if (refusal != null) {
            refuse(player, child.invocation, refusal);
            // A refused scope carries no pushed frames, which is why exitChildInvocation returns
            // early for it; every non-null result must be passed to exitChildInvocation.
            return IronTargetingScope.Scope.refusedFor(child, refusal);
        }
        IronTargetingScope.Scope targeting = IronTargetingScope.push(child.invocation);
        targeting.child = child;
        targeting.routeFrame =
                ImportedExecutionScope.push(player.m_20148_(), child.invocation.payment().route());
        return targeting;
    }

    static void exitChildInvocation(IronTargetingScope.Scope scope, boolean effectReached,
                                    boolean finalInvocation) {
        // Null and refused scopes pushed nothing, so there is nothing to pop or record.
        if (scope == null || scope.refused()) {
            return;
        }
        try {
            if (effectReached) {
                deliver(scope, scope.invocation());
            }
        } finally {
            // Popped in reverse push order even if delivery throws.
            ImportedExecutionScope.pop(scope.routeFrame);
            IronTargetingScope.pop(scope);
        }
        // The child completes once its final invocation reached the effect.
        GlyphChildren.Child child = scope.child;
        if (child != null && !child.finished) {
            // effectReached stays true once any invocation reached the effect; completion needs
            // the final invocation itself to reach it.
            child.effectReached = child.effectReached || effectReached;
            if (effectReached && finalInvocation) {
                child.completed = true;
            }
        }
    }

    /**
     * Move what one native invocation spawned to the invocation's target:
     * the caster's projectiles are re-aimed, summons are placed near the
     * target point.
     */
    static void deliver(IronTargetingScope.Scope scope, GlyphInvocation invocation) {
        // Nothing is moved for self-form casts, when nothing was spawned, or when no target point
        // exists.
        if (scope.spawned.isEmpty() || invocation.selfForm()) {
            return;
        }
        Level level = invocation.caster().m_9236_();
        ValidatedCastTarget target = invocation.target();
        Vec3 point = targetPoint(level, invocation);
        if (point == null) {
            return;
        }
        GlyphFamily family = invocation.definition().family();
        // Removed entities are skipped; projectiles are moved only for the projectile family and
        // when their m_19749_ is the caster, summon-family mobs only when a free spot is found.
        for (Entity entity : scope.spawned) {
            if (entity.m_213877_()) {
                continue;
            }
            if (family == GlyphFamily.PROJECTILE && entity instanceof Projectile projectile
                    && projectile.m_19749_() == invocation.caster()) {
                reorigin(projectile, invocation, target, point);
            } else if (family == GlyphFamily.SUMMON && entity instanceof Mob mob) {
                Vec3 spot = freeSpot(level, mob, point);
                if (spot != null) {
                    mob.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, mob.m_146908_(), mob.m_146909_());
                }
            }
        }
    }

    private static Vec3 targetPoint(Level level, GlyphInvocation invocation) {
        ValidatedCastTarget target = invocation.target();
        // For an entity target the point is taken from its bounding box; when the entity is gone,
        // projectiles get null and keep their native aim.
        if (target.kind() == CastTargetKind.ENTITY) {
            Entity entity = target.entity(level);
            if (entity != null) {
                return entity.m_20191_().m_82399_();
            }
            // The target entity is gone: summons still use its captured
            // location, never the caster's position.
            return invocation.definition().family() == GlyphFamily.SUMMON
                    ? target.location() : null;
        }
        // Block and location targets use their captured location.
        return target.location();
    }

    /**
     * On a block face the projectile starts 0.6 plus its m_20205_ out along the face normal and
     * flies back into the face; with 0.4 on the UP face it starts 1.0 above the point, heading
     * straight down.
     */
    private static void reorigin(Projectile projectile, GlyphInvocation invocation,
                                 ValidatedCastTarget target, Vec3 point) {
        Vec3 origin;
        Vec3 direction;
        if (target.kind() == CastTargetKind.BLOCK && target.face() != null) {
            Direction face = target.face();
            Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
            origin = point.m_82549_(normal.m_82490_(0.6 + projectile.m_20205_()));
            direction = normal.m_82490_(-1.0);
        } else {
            // Otherwise it flies from the caster's eye toward the point; when the eye is almost at
            // the point the difference is too short to normalize, so the caster's m_20154_ vector
            // is used.
            Vec3 eye = invocation.caster().m_146892_();
            direction = point.m_82546_(eye);
            if (direction.m_82556_() < 1.0E-4) {
                direction = invocation.caster().m_20154_();
            }
            direction = direction.m_82541_();
            // Spawn just short of the target, on the caster's side.
            double clearance = 0.6 + projectile.m_20205_();
            if (target.kind() == CastTargetKind.ENTITY) {
                Entity entity = target.entity(invocation.caster().m_9236_());
                if (entity != null) {
                    clearance += entity.m_20205_() * 0.5;
                }
            }
            origin = point.m_82546_(direction.m_82490_(clearance));
        }
        // Non-magic projectiles keep their current speed with a floor of 0.2, so a nearly still
        // projectile, say 0.05, leaves at 0.2.
        double speed = Math.max(0.2, projectile.m_20184_().m_82553_());
        // The origin is lowered by half of m_20206_, and the three fields below are then set from
        // the coordinates just applied.
        projectile.m_6034_(origin.f_82479_, origin.f_82480_ - projectile.m_20206_() * 0.5, origin.f_82481_);
        projectile.f_19854_ = projectile.m_20185_();
        projectile.f_19855_ = projectile.m_20186_();
        projectile.f_19856_ = projectile.m_20189_();
        // Magic projectiles are re-aimed through shoot(); others just get a
        // new velocity.
        if (projectile instanceof AbstractMagicProjectile magic) {
            magic.shoot(direction);
        } else {
            projectile.m_20256_(direction.m_82490_(speed));
        }
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length), in degrees;
        // direction (1, 0, 0) gives yaw 90 and pitch 0.
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        projectile.m_146922_((float) (Math.atan2(direction.f_82479_, direction.f_82481_) * 57.29577951308232));
        projectile.m_146926_((float) (Math.atan2(direction.f_82480_, horizontal) * 57.29577951308232));
        projectile.f_19859_ = projectile.m_146908_();
        projectile.f_19860_ = projectile.m_146909_();
    }

    /**
     * Scans a 3 by 3 column at the rounded point on layers 0, 1 and 2 above it, 27 positions,
     * returning the first one that passes all three checks below, or null so the mob is left where
     * it is.
     */
    private static Vec3 freeSpot(Level level, Mob mob, Vec3 around) {
        BlockPos base = BlockPos.m_274446_(around);
        for (int dy = 0; dy <= 2; dy++) {
            for (BlockPos pos : BlockPos.m_121940_(
                    base.m_7918_(-1, dy, -1), base.m_7918_(1, dy, 1))) {
                Vec3 spot = Vec3.m_82539_(pos);
                AABB box = mob.m_6095_().m_20680_().m_20393_(spot);
                if (level.m_45756_(mob, box)
                        && level.m_6857_().m_61937_(pos)
                        && level.m_46749_(pos)) {
                    return spot;
                }
            }
        }
        return null;
    }
}
