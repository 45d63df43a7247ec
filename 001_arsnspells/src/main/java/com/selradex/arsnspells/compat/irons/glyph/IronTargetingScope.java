package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.glyph.GlyphChildren;
import com.selradex.arsnspells.glyph.GlyphFamily;
import com.selradex.arsnspells.glyph.GlyphInvocation;
import com.selradex.arsnspells.glyph.ImportedExecutionScope;
import com.selradex.arsnspells.spell.target.CastTargetKind;
import com.selradex.arsnspells.spell.target.ValidatedCastTarget;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local stack of scopes through which a glyph invocation runs an Iron's spell.
 *
 * <p>AIMED glyphs, and MOVEMENT glyphs not in self form, redirect Iron's aim queries made from the
 * caster's eyes to the invocation's target. PROJECTILE and SUMMON glyphs not in self form capture the
 * entities spawned while the scope is active.</p>
 */
public final class IronTargetingScope {

    /** {@code 0.6²}: how close a query origin must be to the caster's eyes to count as the caster's own. */
    private static final double EYE_TOLERANCE_SQR = 0.36;

    /**
     * Per-invocation state; the flags are fixed at construction, while spawned, redirects, child
     * and refusal change as the spell runs on this thread.
     */
    public static final class Scope {
        final ServerPlayer caster;
        final GlyphInvocation invocation;
        final boolean redirectAim;
        final boolean capture;
        /** True when the glyph definition is not instant and the spell runs through the native cast pipeline. */
        final boolean nativePipeline;
        /**
         * Filled by observeSpawn and capped at 64; spawned() hands out this same list, not a copy.
         */
        final List<Entity> spawned = new ArrayList<>();
        /**
         * Counts only queries that actually returned a redirected hit.
         */
        int redirects;
        /** The child composition running inside this scope, if any. */
        GlyphChildren.Child child;
        /** The refusal key when the route was refused before it ran; {@code null} otherwise. */
        String refusal;
        ImportedExecutionScope.Frame routeFrame;

        Scope(ServerPlayer caster, GlyphInvocation invocation, boolean redirectAim, boolean capture, boolean nativePipeline) {
            this.caster = caster;
            this.invocation = invocation;
            this.redirectAim = redirectAim;
            this.capture = capture;
            this.nativePipeline = nativePipeline;
        }

        public List<Entity> spawned() { return spawned; }
        public int redirects() { return redirects; }
        public GlyphInvocation invocation() { return invocation; }
        /** True when the route was refused before it ran. */
        public boolean refused() { return refusal != null; }

        /**
         * A non-redirecting, non-capturing scope for a child route that is refused with the given key.
         */
        static Scope refusedFor(GlyphChildren.Child child, String key) {
            // nativePipeline is true so that instantDelegated answers false for this caster.
            Scope scope = new Scope(child.invocation.caster(), child.invocation, false, false, true);
            scope.child = child;
            scope.refusal = key;
            return scope;
        }
    }

    /**
     * One stack per thread, so scopes opened on one thread never affect queries on another; nested
     * invocations stack on top.
     */
    private static final ThreadLocal<Deque<Scope>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);

    private IronTargetingScope() {}

    public static Scope push(GlyphInvocation invocation) {
        GlyphFamily family = invocation.definition().family();
        // Self-form movement glyphs keep the spell's own aim.
        boolean redirect = family == GlyphFamily.AIMED || (family == GlyphFamily.MOVEMENT && !invocation.selfForm());
        boolean capture = (family == GlyphFamily.PROJECTILE || family == GlyphFamily.SUMMON) && !invocation.selfForm();
        boolean nativePipeline = !invocation.definition().instant();
        Scope scope = new Scope(invocation.caster(), invocation, redirect, capture, nativePipeline);
        ACTIVE.get().push(scope);
        return scope;
    }

    /** Removes {@code scope} from wherever it sits, so a misordered close can never corrupt the stack. */
    public static void pop(Scope scope) {
        Deque<Scope> stack = ACTIVE.get();
        if (stack.peek() == scope) {
            stack.pop();
        } else {
            // A close out of order removes the scope from the middle, and the scopes above it stay
            // active.
            stack.remove(scope);
        }
        if (stack.isEmpty()) {
            // Clearing the thread-local leaves an idle thread holding no deque; the next get()
            // creates a fresh one.
            ACTIVE.remove();
        }
    }

    @Nullable
    public static Scope current() {
        Deque<Scope> stack = ACTIVE.get();
        return stack.isEmpty() ? null : stack.peek();
    }

    /** Whether an instant (non-pipeline) route for this player is currently running on this thread. */
    public static boolean instantDelegated(Player player) {
        Scope scope = current();
        // Identity test against the innermost scope only; an outer scope for the same player does
        // not count.
        return scope != null && scope.caster == player && !scope.nativePipeline;
    }

    /**
     * True when the player is the caster of the current scope, or has a glyph child for the given
     * spell id in the slot they are casting from.
     */
    public static boolean importedExecution(Player player, String castSpellId) {
        Scope scope = current();
        if (scope != null && scope.caster == player) {
            return true;
        }
        // The result is checked for null below, so an unparsable spell id answers false.
        ResourceLocation id = ResourceLocation.m_135820_(castSpellId);
        return player != null && id != null
                && GlyphChildren.forNativeCast(player.m_20148_(), id,
                        MagicData.getPlayerMagicData(player).getCastingEquipmentSlot()) != null;
    }

    /**
     * The hit to return when Iron's asks where this cast is aimed from the caster's eyes inside a
     * redirecting scope. {@code null} leaves the spell's own aim untouched.
     */
    @Nullable
    public static HitResult redirect(Level level, @Nullable Entity projectile, Vec3 origin, boolean checkForBlocks) {
        Scope scope = current();
        // Queries from another level are left alone even inside a redirecting scope.
        if (scope == null || !scope.redirectAim || level != scope.caster.m_9236_()) {
            return null;
        }
        // Only queries made by the caster, from the caster's eyes, are redirected.
        if (projectile != null && projectile != scope.caster) {
            return null;
        }
        // This compares squared distances: an origin 0.5 from the eyes (0.25) is redirected, but
        // one 0.7 away (0.49) is not.
        if (origin == null || origin.m_82557_(scope.caster.m_146892_()) > EYE_TOLERANCE_SQR) {
            return null;
        }
        HitResult hit = aim(level, scope.invocation.target(), scope.invocation.hit(), checkForBlocks);
        if (hit == null && scope.invocation.definition().family() == GlyphFamily.MOVEMENT
                && scope.invocation.target().kind() == com.selradex.arsnspells.spell.target.CastTargetKind.ENTITY) {
            // An unresolvable entity target for a movement glyph falls back to the top face at its location.
            Vec3 target = scope.invocation.target().location();
            hit = BlockHitResult.m_82426_(target, Direction.UP, BlockPos.m_274446_(target));
        }
        if (hit != null) {
            // Counted only when a hit is returned, so a miss leaves redirects unchanged.
            scope.redirects++;
        }
        return hit;
    }

    /**
     * The block-shaped form of {@link #redirect}; a non-block hit becomes a miss on the top face at
     * its location.
     */
    @Nullable
    public static BlockHitResult redirectBlock(Level level, @Nullable Entity projectile, Vec3 origin) {
        HitResult hit = redirect(level, projectile, origin, true);
        if (hit == null) {
            return null;
        }
        if (hit instanceof BlockHitResult block) {
            return block;
        }
        // An entity hit from aim becomes a miss at the entity's box centre.
        Vec3 at = hit.m_82450_();
        return BlockHitResult.m_82426_(at, Direction.UP, BlockPos.m_274446_(at));
    }

    /**
     * The hit that aims the spell at the resolved target. An entity target resolves to the entity's
     * bounding-box centre, or {@code null} when the entity is gone; a block target with
     * {@code checkForBlocks} is a block hit; anything else is a miss at the target location.
     */
    @Nullable
    static HitResult aim(Level level, ValidatedCastTarget target, HitResult arsHit, boolean checkForBlocks) {
        if (target.kind() == CastTargetKind.ENTITY) {
            Entity living = target.entity(level);
            // When the target cannot be resolved, the entity recorded in the Ars hit is used
            // instead, provided it is not gone.
            if (living == null && arsHit instanceof EntityHitResult recorded && !recorded.m_82443_().m_213877_()) {
                living = recorded.m_82443_();
            }
            return living == null ? null : new EntityHitResult(living, living.m_20191_().m_82399_());
        }
        if (target.kind() == CastTargetKind.BLOCK && checkForBlocks) {
            return new BlockHitResult(target.location(), target.face(), target.blockPos(), false);
        }
        Vec3 point = target.location();
        // A missing face defaults to UP, and a missing block position to the block containing the
        // point.
        return BlockHitResult.m_82426_(point, target.face() == null ? Direction.UP : target.face(),
                target.blockPos() == null ? BlockPos.m_274446_(point) : target.blockPos());
    }

    /**
     * Record an entity spawned in the caster's level while a capturing scope is active, up to 64.
     */
    public static void observeSpawn(Entity spawned) {
        Scope scope = current();
        // The caster itself and entities in other levels are never recorded.
        if (scope == null || !scope.capture || spawned == scope.caster || spawned.m_9236_() != scope.caster.m_9236_()) {
            return;
        }
        // Spawns beyond 64 are dropped without notice.
        if (scope.spawned.size() < 64) {
            scope.spawned.add(spawned);
        }
    }
}
