package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.catalog.SpellInventoryEntry;
import com.selradex.arsnspells.glyph.recipe.ScrollReading;
import com.selradex.arsnspells.glyph.runtime.GlyphChannel;
import com.selradex.arsnspells.glyph.runtime.GlyphCharge;
import com.selradex.arsnspells.glyph.runtime.GlyphRequest;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Boundary between the glyph core and an Iron's Spellbooks provider. Execution
 * and charge control cross it as request/result types, never as provider types.
 */
public interface IronGlyphBridge {

    /** Gate through which an execution pays its cost. */
    @FunctionalInterface
    interface PaymentGate {
        /** Pays the given cost, or refuses by returning false. */
        boolean pay(int manaCost, int castTimeTicks);
    }

    /** How far an execution progressed. */
    enum Stage {
        /** Refused before any payment. */
        REFUSED_BEFORE_PAYMENT,
        /** Refused at payment. */
        REFUSED_AT_PAYMENT,
        /** Ran to completion. */
        COMPLETED,
        /** Failed after the effect began; a partial effect may exist. */
        FAILED_AFTER_EFFECT
    }

    /** What an execution did. {@code applied} means payload effects were invoked. */
    record ExecutionResult(Stage stage, @Nullable Component refusal, boolean paid, int finalLevel) {
        /**
         * A refusal before payment has paid = false and finalLevel = -1, since no level was cast.
         */
        public static ExecutionResult refused(Component reason) {
            return new ExecutionResult(Stage.REFUSED_BEFORE_PAYMENT, reason, false, -1);
        }

        public boolean applied() {
            // FAILED_AFTER_EFFECT counts as applied, so callers must allow for a partial effect
            // having happened.
            return stage == Stage.COMPLETED || stage == Stage.FAILED_AFTER_EFFECT;
        }

        public @Nullable Component refusal() {
            return refusal;
        }
    }

    /** Gate through which a channel pays each pulse. */
    @FunctionalInterface
    interface PulseGate {
        /** Pays one pulse's cost, or refuses by returning false. */
        boolean payPulse(int manaCost);
    }

    boolean available();

    /** The spells available for import. */
    List<SpellInventoryEntry> inventory();

    /** Live snapshot for an Iron's spell, or null if unknown. */
    @Nullable GlyphBehaviorSnapshot.LiveSpell liveSpell(ResourceLocation spell, int minLevel);

    /** The spell level to cast for this player. */
    int levelFor(ResourceLocation spell, int spellLevel, ServerPlayer player);

    /**
     * ImportedGlyphItem.use calls this only for catalog entries that require learning, and only
     * with a ServerPlayer.
     */
    boolean hasLearned(ServerPlayer player, ResourceLocation spell);

    /** Reads the spell and level from a provider scroll. */
    ScrollReading readScroll(ItemStack stack);

    /** Whether the stack is a provider scroll item. */
    boolean isScrollItem(ItemStack stack);

    /** A scroll stack for the given spell and level. */
    ItemStack scrollStack(ResourceLocation spell, int level);

    /** Colour of the spell's school. */
    int schoolColor(ResourceLocation spell);

    /**
     * The provider's own refusal for casting this spell.
     *
     * @return the player-facing refusal, or null when the cast may go ahead.
     */
    @Nullable Component nativeRefusal(ServerPlayer player, ResourceLocation spell, boolean suppressBloodLevel);

    /** Whether the provider has a pending recast of this spell for the player. */
    boolean hasPendingRecast(ServerPlayer player, ResourceLocation spell);

    /** Mana cost of the spell at the given level. */
    int manaCost(ResourceLocation spell, int level);

    boolean chargesMana(ServerPlayer player);

    /** Cast time in ticks of the spell at the given level for this player. */
    int effectiveCastTime(ResourceLocation spell, int level, ServerPlayer player);

    /** Whether this damage interrupts the player's charge of the spell. */
    boolean interruptsCharge(ResourceLocation spell, ServerPlayer player, DamageSource source);

    /** Starts a charge for the request, or returns null. */
    @Nullable GlyphCharge startCharge(GlyphRequest request, int startingLevel, Component[] exclusionSlot);

    /** Executes one request, paying through the given gate. */
    ExecutionResult execute(GlyphRequest request, PaymentGate gate);

    /** Starts a channel for the request, or returns null. */
    @Nullable GlyphChannel startChannel(GlyphRequest request, int startingLevel, PaymentGate grant, PulseGate pulse);
}
