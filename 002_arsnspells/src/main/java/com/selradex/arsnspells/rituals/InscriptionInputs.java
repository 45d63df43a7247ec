/*
 * Sorts the item entities near a ritual into three lists, according to whether it is binding or
 * uninscribing. The ritual then refuses to act on any stray and works on the other two lists.
 * isInscribed is also the test the uninscription branch uses.
 */
package com.selradex.arsnspells.rituals;

import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.irons.IronsProxySlotWriter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** The items an inscription ritual finds by its brazier, sorted for what the ritual does. */
public final class InscriptionInputs {
    /**
     * BINDING looks for one spell book and Ars carriers; UNINSCRIPTION looks only for inscribed
     * items.
     */
    public enum Operation { BINDING, UNINSCRIPTION }

    /** What the ritual works on: for a binding the Iron's spell books, for an uninscription the inscribed items. */
    public final List<ItemEntity> inscribed = new ArrayList<>();
    /** The Ars carriers whose spells a binding puts into the book. */
    public final List<ItemEntity> sources = new ArrayList<>();
    /** Items the ritual cannot work on; any one of them refuses it. */
    public final List<ItemEntity> strays = new ArrayList<>();

    private InscriptionInputs() {}

    /**
     * Each entity goes into exactly one list, and an empty input list gives three empty lists.
     */
    public static InscriptionInputs classify(List<ItemEntity> items, Operation operation) {
        InscriptionInputs inputs = new InscriptionInputs();
        for (ItemEntity item : items) {
            ItemStack stack = item.getItem();
            // In an uninscription every item is either inscribed or stray, so sources stays empty.
            if (operation == Operation.UNINSCRIPTION) {
                (isInscribed(stack) ? inputs.inscribed : inputs.strays).add(item);
            } else if (IronsBookBindingUtil.isIronsSpellBook(stack)) {
                inputs.inscribed.add(item);
            } else {
                (IronsBookBindingUtil.extractSingleArsEntry(stack).isPresent() ? inputs.sources : inputs.strays).add(item);
            }
        }
        return inputs;
    }

    /** Whether the stack carries this mod's inscriptions: entries, or proxy slots whose entries were lost. */
    public static boolean isInscribed(ItemStack stack) {
        // A stack with proxy slot ids but no entries still counts, so leftover slots can be
        // cleared.
        return CrossModSpellComponents.has(stack) || !IronsProxySlotWriter.nativeProxyPoolIds(stack).isEmpty();
    }
}
