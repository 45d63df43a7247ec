package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.glyph.GlyphInvocation;
import com.selradex.arsnspells.glyph.behavior.LiveSpellFacts;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The seam between the Glyphs runtime and Iron's Spellbooks. When Iron's is absent the queries
 * answer {@code false}/{@code null}/{@code NaN}/{@code Optional.empty()} and invocations are rejected.
 */
public interface IronGlyphBridge {

    /** True only when Iron's is present. */
    boolean present();

    // --- Catalog ---------------------------------------------------------------------------------

    /** The Iron's enablement state for the id. */
    SpellState spellState(ResourceLocation id);

    /** Live facts on a spell, or {@code null} when none are available. */
    @Nullable LiveSpellFacts liveFacts(ResourceLocation id, int registryMaxLevel);

    /** The spell's rarity at the given level, or {@code null} when it is unknown. */
    @Nullable String rarity(ResourceLocation id, int level);

    /** Whether the player meets Iron's learning requirement for the spell. */
    boolean meetsLearning(Player player, ResourceLocation id);

    // --- Cost queries -----------------------------------------------------------------------------

    double manaCost(ResourceLocation id, int level);

    /**
     * Like manaCost, this answers NaN when Iron's is absent, so test it with Double.isNaN rather
     * than comparing it with zero.
     */
    double lpCost(ServerPlayer player, ResourceLocation id, int level, double lpValue);

    /**
     * Answers -1 when Iron's is absent.
     */
    int castTimeTicks(ResourceLocation id, int level);

    // --- Presentation -----------------------------------------------------------------------------

    Optional<Component> spellName(ResourceLocation id);

    /** The spell's icon resource, or {@code null}. */
    @Nullable ResourceLocation icon(ResourceLocation id);

    // --- Scrolls ----------------------------------------------------------------------------------

    ItemStack filledScroll(ResourceLocation id, int level);

    /**
     * The absent bridge reads every stack as NOT_A_SCROLL; read spell and level only after
     * checking ok().
     */
    ScrollReading readScroll(ItemStack stack);

    // --- Invocation ----------------------------------------------------------------------------------

    InvocationOutcome invoke(GlyphInvocation invocation);

    /** Cancel the child cast of the given spell started from the given slot. */
    void cancelChildCast(ServerPlayer player, ResourceLocation id, String castingSlot);

    boolean nativeCastInProgress(net.minecraft.world.entity.player.Player player);

    // --- Gates ---------------------------------------------------------------------------------------

    boolean onCooldown(Player player, ResourceLocation id);

    boolean hasRecast(Player player, ResourceLocation id);

    /**
     * The absent bridge returns baseLevel unchanged, so callers still get a usable level.
     */
    int levelFor(ResourceLocation id, int baseLevel, Player player);

    boolean creativeFree(Player player);

    boolean creativeNoCooldown(Player player);

    // --- Native spell listing -------------------------------------------------------------------------

    List<NativeSpell> nativeSpells();

    // ---------------------------------------------------------------------------------------------

    enum SpellState { MISSING, DISABLED, ENABLED }

    record NativeSpell(ResourceLocation id, String provider, String providerVersion, int maxLevel,
                   ResourceLocation school, String castType, boolean enabled, boolean proxy,
                   boolean none) {}

    record ScrollReading(ScrollReading.Kind kind, @Nullable ResourceLocation spell, int level) {
        public enum Kind { OK, NOT_A_SCROLL, EMPTY, ARS_EXPORT, PROXY_SPELL, MULTIPLE, INVALID_LEVEL, UNREADABLE, NONE_SPELL }

        /**
         * Readings built here carry no spell and level 0, so only an OK reading has meaningful
         * spell and level.
         */
        public static ScrollReading of(Kind kind) { return new ScrollReading(kind, null, 0); }

        public boolean ok() { return kind == Kind.OK; }
    }

    /** {@code finalLevel} is {@code -1} when no level was settled. */
    record InvocationOutcome(InvocationOutcome.Status status, String reasonKey, int finalLevel) {
        /**
         * The two-argument form records -1, the "no level settled" marker.
         */
        public InvocationOutcome(Status status, String reasonKey) { this(status, reasonKey, -1); }

        public enum Status {
            REJECTED,
            ACCEPTED_PENDING,
            EFFECT_APPLIED,
            COMPLETED,
            CANCELED,
            FAILED_AFTER_PAYMENT
        }

        public static InvocationOutcome rejected(String reasonKey) { return new InvocationOutcome(Status.REJECTED, reasonKey); }

        /**
         * Only EFFECT_APPLIED and COMPLETED count as applied; ACCEPTED_PENDING, CANCELED and
         * FAILED_AFTER_PAYMENT do not.
         */
        public boolean applied() { return status == Status.EFFECT_APPLIED || status == Status.COMPLETED; }
    }
}
