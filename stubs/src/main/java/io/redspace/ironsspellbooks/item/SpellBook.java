// Stand-in for Iron's Spells' SpellBook item: a book of a fixed number of spell slots, cast from the spell wheel,
// whose tooltip lists its spells by name. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class SpellBook extends Item {
    private final int maxSpellSlots;

    public SpellBook(int maxSpellSlots) {
        super(new Item.Properties().stacksTo(1));
        this.maxSpellSlots = maxSpellSlots;
    }

    public int getMaxSpellSlots() {
        return maxSpellSlots;
    }

    /** One line a spell in the book, its name as the client's player sees it. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        // Only spell names here; Iron's tooltip also shows the book's slot count.
        ISpellContainer.get(stack).getActiveSpells().forEach(
                slot -> tooltipComponents.add(slot.getSpell().getDisplayName(Minecraft.getInstance().player)));
    }
}
