/*
 * Pairs a pool id with the Iron's book whose entry it stands for. from checks one given stack.
 * unambiguous searches the player's main hand, off hand and Iron's spellbook slot, and returns a
 * match only when every book it finds agrees on the entry.
 */
package com.selradex.arsnspells.spell.irons;

import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;

import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Finds the Iron's book, and its entry, behind a proxy slot a player casts or looks at. */
public final class ProxyCarrierResolver {
    /** A book and the entry its proxy of one pool id stands for. */
    public record Carrier(ItemStack stack, CrossModSpell entry) {}

    private ProxyCarrierResolver() {}

    /** The stack's entry of this pool id, when the stack is an Iron's spell book that holds one. */
    @Nullable
    public static Carrier from(ItemStack stack, int poolId) {
        if (!IronsBookBindingUtil.isIronsSpellBook(stack)) return null;
        return CrossModSpellComponents.findEntryByProxyPoolId(stack, poolId)
                .map(entry -> new Carrier(stack, entry)).orElse(null);
    }

    /**
     * The one entry of this pool id among the books in the player's hands and spellbook slot; null when there is
     * none, or when two books hold different entries under it.
     */
    @Nullable
    public static Carrier unambiguous(Player player, int poolId) {
        Carrier found = null;
        // Searched in order: main hand, off hand, spellbook slot. When later books repeat the
        // entry, the first book found is the one returned.
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem(), Utils.getPlayerSpellbookStack(player))) {
            Carrier carrier = from(stack, poolId);
            // Skips stacks with no entry for this pool id, and skips books whose entry equals the
            // one already found. The same entry in two places therefore counts once.
            if (carrier == null || found != null && found.entry().equals(carrier.entry())) continue;
            // A second, different entry makes the choice ambiguous, so null is returned rather
            // than guessing. For example, two books that each bind a different spell to pool 3
            // give null.
            if (found != null) return null;
            found = carrier;
        }
        return found;
    }
}
