/*
 * Runs one server-side spell cast for a player. The caster item first adjusts the spell, then an
 * Ars Nouveau context and resolver are built, and a ray trace from the player picks a target. The
 * cast is then sent to a living entity, a block or an untargeted cast, or it stops early. Every
 * path returns a Result and writes one trace entry keyed by the request's attempt id. The request
 * is normalised by its record constructor, and dispatch keeps no state between calls.
 */
package com.selradex.arsnspells.spell;

import com.hollingsworth.arsnouveau.api.spell.ISpellCaster;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.wrapped_caster.PlayerCaster;
import com.hollingsworth.arsnouveau.api.util.SpellUtil;
import com.hollingsworth.arsnouveau.common.block.tile.ScribesTile;
import com.hollingsworth.arsnouveau.common.datagen.BlockTagProvider;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.spell.target.CastTargetKind;
import com.selradex.arsnspells.spell.target.InteractionOrigin;
import com.selradex.arsnspells.spell.target.TargetHint;
import com.selradex.arsnspells.spell.target.ValidatedCastTarget;
import com.selradex.arsnspells.util.CrossCastTrace;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Shared Ars server cast lifecycle: picks a target, resolves the spell and traces the outcome.
 */
public final class ArsCastDispatcher {

    private ArsCastDispatcher() {}

    /**
     * RESOLVER_REFUSED means a cast path was chosen but the resolver returned false, while the
     * other non-RESOLVED values mean no resolver entry point was called.
     */
    public enum Outcome {
        RESOLVED,
        RESOLVER_REFUSED,
        NO_TARGET,
        DEFERRED_TO_BLOCK,
        INVALID_SPELL,
        /** The picked target was removed or outside the loaded/current world. */
        INVALID_TARGET
    }

    /**
     * Names the resolver entry point that was called, and is NONE whenever dispatch returns before
     * reaching the resolver.
     */
    public enum Entry {
        NONE,
        GENERIC,
        BLOCK,
        ENTITY
    }

    /** A fully bound cast request; missing optional parts are filled with defaults. */
    public record Request(
            ServerPlayer caster, ISpellCaster spellCaster, ItemStack tool,
            InteractionHand hand, Spell spell, InteractionOrigin origin,
            TargetHint hint, UUID attemptId) {
        /**
         * Rejects a request without player, spell caster or spell, and fills every other missing
         * part, so dispatch never null-checks tool, hand, origin, hint or attempt id. A missing
         * attempt id gets a fresh random one, so all trace entries of one dispatch still share an
         * id.
         */
        public Request {
            if (caster == null || spellCaster == null || spell == null) {
                throw new IllegalArgumentException("Incomplete cast request");
            }
            tool = tool == null ? ItemStack.f_41583_ : tool;
            hand = hand == null ? InteractionHand.MAIN_HAND : hand;
            origin = origin == null ? InteractionOrigin.SERVER : origin;
            hint = hint == null ? TargetHint.NONE : hint;
            attemptId = attemptId == null ? UUID.randomUUID() : attemptId;
        }
    }

    /**
     * The target is null only for INVALID_SPELL, where hintAgreed is reported as true because no
     * target was compared.
     */
    public record Result(Outcome outcome, Entry entry, ValidatedCastTarget target,
                         boolean hintAgreed) {
        public boolean resolved() { return outcome == Outcome.RESOLVED; }
    }

    public static Result dispatch(Request request) {
        final var player = request.caster();
        final var level = player.m_9236_();
        // The spell caster may replace the spell, so validity is checked on the returned spell and
        // not on request.spell().
        final var spell = request.spellCaster().modifySpellBeforeCasting(
                level, player, request.hand(), request.spell());
        if (spell == null || !spell.isValid()) {
            trace(request, "invalid_spell", null, Entry.NONE, true);
            return new Result(Outcome.INVALID_SPELL, Entry.NONE, null, true);
        }

        final var context = new SpellContext(
                level, spell, player, new PlayerCaster(player), request.tool());
        final var resolver = request.spellCaster().getSpellResolver(
                context, level, player, request.hand());
        // Reads whether the first spell part carries the Sensitive augment. The ray trace receives
        // it, and it also lets a block hit whose type is not BLOCK still reach onCastOnBlock.
        final boolean sensitive = resolver.spell.getBuffsAtIndex(
                0, player, AugmentSensitive.INSTANCE) > 0;
        // The trace distance is the player's block reach plus half a block, so a reach of 4.5
        // traces 5.0 blocks.
        final HitResult pick = SpellUtil.rayTrace(
                player, 0.5 + player.getBlockReach(), 0f, sensitive);
        final var target = ValidatedCastTarget.of(level, pick);
        // Agreement is computed before any early return, so every Result that has a target also
        // carries it.
        final boolean agreed = request.hint().agreesWith(target);

        // Targets that are out of the world are rejected here, before any block-entity or resolver
        // code touches them.
        if (!withinWorld(level, pick)) {
            trace(request, "invalid_target", target, Entry.NONE, agreed);
            return new Result(Outcome.INVALID_TARGET, Entry.NONE, target, agreed);
        }

        // When the hit block holds a block entity, that block may take the interaction instead of
        // the spell. A ScribesTile always takes it, and any other block entity takes it unless the
        // player sneaks or the block carries the IGNORE_TILE tag.
        if (pick instanceof BlockHitResult blockHit) {
            final BlockEntity targetTile = level.m_7702_(blockHit.m_82425_());
            // Existing tiles handle the interaction themselves unless sneaking or tagged to be ignored.
            if (targetTile instanceof ScribesTile
                    || (!player.m_6144_()
                    && targetTile != null
                    && !level.m_8055_(blockHit.m_82425_())
                    .m_204336_(BlockTagProvider.IGNORE_TILE))) {
                trace(request, "deferred_to_block", target, Entry.NONE, agreed);
                return new Result(Outcome.DEFERRED_TO_BLOCK, Entry.NONE, target, agreed);
            }
        }

        // Only living entities go to onCastOnEntity. Any other entity hit falls through to the
        // touch check or to the untargeted cast.
        if (pick instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity living) {
            final boolean ok = resolver.onCastOnEntity(request.tool(), living, request.hand());
            return finish(request, resolver, ok, Entry.ENTITY, target, agreed);
        } else if (pick instanceof BlockHitResult blockHit
                && (pick.m_6662_() == HitResult.Type.BLOCK || sensitive)) {
            // A block miss reaches this point only when the spell is sensitive, and it is then
            // cast on as if the block had been hit.
            final boolean ok = resolver.onCastOnBlock(
                    new UseOnContext(player, request.hand(), blockHit));
            return finish(request, resolver, ok, Entry.BLOCK, target, agreed);
        } else if (resolver.castType instanceof MethodTouch) {
            trace(request, "no_target", target, Entry.NONE, agreed);
            player.m_5661_(Component.m_237115_(
                            "message.ars_n_spells.cast.touch_no_target")
                    .m_130940_(ChatFormatting.GRAY), true);
            return new Result(Outcome.NO_TARGET, Entry.NONE, target, agreed);
        }
        // Forms other than touch that found no usable target resolve with just the tool and the
        // level.
        final boolean ok = resolver.onCast(request.tool(), level);
        return finish(request, resolver, ok, Entry.GENERIC, target, agreed);
    }

    /**
     * Plays the spell's sound at the player's position only when the resolver accepted the cast,
     * then traces the result and maps ok to RESOLVED or RESOLVER_REFUSED under the chosen entry.
     */
    private static Result finish(Request request, SpellResolver resolver,
                                 boolean ok, Entry entry,
                                 ValidatedCastTarget target, boolean agreed) {
        if (ok) {
            request.spellCaster().playSound(
                    request.caster().m_20097_(), request.caster().m_9236_(),
                    request.caster(), resolver.spell.sound, SoundSource.PLAYERS);
        }
        trace(request, ok ? "resolved" : "resolver_refused", target, entry, agreed);
        return new Result(ok ? Outcome.RESOLVED : Outcome.RESOLVER_REFUSED,
                entry, target, agreed);
    }

    /**
     * An entity hit passes only if the entity is not removed, is in this same level, is inside the
     * world border and is in a loaded position. A block hit of type BLOCK needs the same border
     * and loaded checks.
     */
    private static boolean withinWorld(Level level, HitResult pick) {
        if (pick instanceof EntityHitResult entityHit) {
            final Entity entity = entityHit.m_82443_();
            return !entity.m_213877_()
                    && entity.m_9236_() == level
                    && level.m_6857_().m_61937_(entity.m_20183_())
                    && level.m_46749_(entity.m_20183_());
        }
        if (pick instanceof BlockHitResult blockHit
                && pick.m_6662_() == HitResult.Type.BLOCK) {
            return level.m_6857_().m_61937_(blockHit.m_82425_())
                    && level.m_46749_(blockHit.m_82425_());
        }
        // Misses and other hit kinds pass, so the untargeted and touch paths can still judge them.
        return true;
    }

    private static void trace(Request request, String stage,
                              ValidatedCastTarget target, Entry entry,
                              boolean hintAgreed) {
        // The hint reads "air" whenever the client hinted air, whatever the agreement, and
        // otherwise "agreed" or "stale". The form is the cast method of the request's spell as it
        // was before the caster adjusted it.
        CrossCastTrace.log(request.attemptId(), request.caster(), CrossCastTrace.Side.S,
                CrossCastTrace.Stage.DISPATCH,
                "result", stage,
                "origin", request.origin(),
                "entry", entry,
                "target", target == null ? "none" : target,
                "hint", request.hint().kind() == CastTargetKind.AIR
                        ? "air" : hintAgreed ? "agreed" : "stale",
                "form", request.spell().getCastMethod() == null
                        ? "none" : request.spell().getCastMethod().getRegistryName());
    }
}
