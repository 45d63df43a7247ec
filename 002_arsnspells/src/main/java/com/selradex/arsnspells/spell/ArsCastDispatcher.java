package com.selradex.arsnspells.spell;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.spell.target.ValidatedCastTarget;
import com.selradex.arsnspells.util.CrossCastTrace;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.HitResult;

/**
 * Single, server-only funnel that turns a {@link ValidatedCastTarget} into exactly one Ars
 * Nouveau {@code onCast*} call.
 *
 * <p>A refused target is rejected before any effect fires, and a target-requiring form with a
 * plain AIR target never silently falls through to {@code onCast}.
 */
public final class ArsCastDispatcher {
    private ArsCastDispatcher() {
    }

    public enum Entry {
        ON_CAST,
        ON_CAST_ON_BLOCK,
        ON_CAST_ON_ENTITY,
        REFUSED_NO_TARGET,
        REFUSED_REQUEST
    }

    public record Result(Entry entry, boolean accepted, String detail) {
        /** True when the cast was blocked outright (distinct from a form returning false on its own). */
        public boolean refused() {
            // Any entry other than the two REFUSED values means one onCast* call ran, even if it
            // returned false.
            return entry == Entry.REFUSED_NO_TARGET || entry == Entry.REFUSED_REQUEST;
        }
    }

    /** Forms that need a block or entity target to be cast. */
    public static boolean requiresTarget(AbstractCastMethod form) {
        // MethodTouch is currently the only form that requires a block or entity target.
        return form instanceof MethodTouch;
    }

    /**
     * @param casterTool the held caster item
     * @param resolver   the configured {@link SpellResolver}; its {@code castType} IS the form
     * @param target     block / entity / air
     */
    public static Result dispatch(ServerPlayer player, ItemStack casterTool, InteractionHand hand,
                                  SpellResolver resolver, ValidatedCastTarget target, UUID attemptId) {
        AbstractCastMethod form = resolver.castType;

        // Refusal is checked before the AIR test, so a refused request reports REFUSED_REQUEST
        // with its own refusal key even when the form also needs a target.
        if (target.isRefused()) {
            trace(attemptId, player, Entry.REFUSED_REQUEST, target, false);
            return new Result(Entry.REFUSED_REQUEST, false, target.refusalKey());
        }
        // An AIR target with a target-requiring form is refused here so it never reaches the
        // default onCast branch below and fires as a plain cast.
        if (target.kind() == ValidatedCastTarget.Kind.AIR && requiresTarget(form)) {
            trace(attemptId, player, Entry.REFUSED_NO_TARGET, target, false);
            return new Result(Entry.REFUSED_NO_TARGET, false, "message.ars_n_spells.cast.target.none");
        }

        Result result;
        switch (target.kind()) {
            case ENTITY -> {
                boolean accepted = resolver.onCastOnEntity(casterTool, target.entity(), hand);
                result = new Result(Entry.ON_CAST_ON_ENTITY, accepted, target.describe());
                trace(attemptId, player, result.entry(), target, accepted);
            }
            case BLOCK -> {
                boolean accepted = resolver.onCastOnBlock(new UseOnContext(player, hand, target.block()));
                result = new Result(Entry.ON_CAST_ON_BLOCK, accepted, target.describe());
                trace(attemptId, player, result.entry(), target, accepted);
            }
            // Only AIR targets reach here, because requiresTarget forms were already refused above
            // for AIR.
            default -> {
                boolean accepted = resolver.onCast(casterTool, player.level());
                result = new Result(Entry.ON_CAST, accepted, target.describe());
                trace(attemptId, player, result.entry(), target, accepted);
            }
        }
        return result;
    }

    private static void trace(UUID attemptId, ServerPlayer player, Entry entry,
                              ValidatedCastTarget target, boolean accepted) {
        // block() is null-checked before getType(), so entity and air targets log missType as
        // false rather than failing.
        CrossCastTrace.log(attemptId, player, CrossCastTrace.Side.S, CrossCastTrace.Stage.DISPATCH,
                "entry", entry, "target", target.describe(), "accepted", accepted,
                "missType", target.block() != null && target.block().getType() == HitResult.Type.MISS);
    }
}
