/*
 * Moves the single Ars spell on a carrier into an Iron's spell book, and uses up one carrier when
 * the book takes it. The entry's pool id is reset so that the book picks a free one. A failed
 * append leaves both items as they were, and a success is logged with the player's name and the
 * route.
 */
package com.selradex.arsnspells.spell;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the Ars spell a carrier holds into an Iron's spell book for a player, by whichever route the player took:
 * the Inscription Table, the spellbook binding ritual or the bind command. A bound carrier is used up.
 */
public final class IronsSpellbookBinder {
    private static final Logger LOGGER = LoggerFactory.getLogger(IronsSpellbookBinder.class);

    /** The route a bind comes by. */
    public enum Caller { TABLE, RITUAL, COMMAND }

    /** What a bind did; only ADDED changed the book and the carrier. */
    public enum BindResult {
        ADDED, DUPLICATE, NOT_A_CARRIER, REFUSED;

        public boolean wasAdded() {
            return this == ADDED;
        }
    }

    private IronsSpellbookBinder() {}

    /** Binds for the player (null: a ritual nobody lit). */
    public static BindResult bind(@Nullable ServerPlayer player, ItemStack carrier, ItemStack book, Caller caller) {
        Optional<CrossModSpell> entry = IronsBookBindingUtil.extractSingleArsEntry(carrier);
        if (entry.isEmpty()) return BindResult.NOT_A_CARRIER;
        // Resetting to -1 drops any pool id the carrier held, so append takes the book's first
        // free id.
        IronsBookBindingUtil.AppendResult appended = IronsBookBindingUtil.append(book, entry.get().withProxyPoolId(-1));
        if (!appended.wasAdded()) {
            // NOT_A_BOOK, FULL, NEWER_FORMAT and UNREADABLE all become REFUSED; only a duplicate
            // is reported apart.
            return appended == IronsBookBindingUtil.AppendResult.DUPLICATE ? BindResult.DUPLICATE : BindResult.REFUSED;
        }
        // The carrier shrinks only after the book took the entry, so a refusal consumes nothing.
        carrier.shrink(1);
        LOGGER.info("[ANS] {} bound an Ars spell into an Iron's spell book ({})",
                player == null ? "Nobody" : player.getName().getString(), caller);
        return BindResult.ADDED;
    }
}
