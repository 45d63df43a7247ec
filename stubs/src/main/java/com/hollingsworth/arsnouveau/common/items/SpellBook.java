// Stand-in for Ars Nouveau's spell book item, of one tier; using it casts its selected spell on the server and
// opens the spell book screen on the client. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.items;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractCaster;
import com.hollingsworth.arsnouveau.api.spell.SpellTier;
import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SpellBook extends Item {
    private final SpellTier tier;

    public SpellBook(Item.Properties properties, SpellTier tier) {
        super(properties);
        this.tier = tier;
    }

    public SpellTier getTier() {
        return tier;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            GuiSpellBook.open(hand);
        } else if (SpellCasterRegistry.from(player.getItemInHand(hand)) instanceof AbstractCaster<?> caster) {
            caster.castSpell(level, player, hand, null);
        }
        return InteractionResultHolder.success(player.getItemInHand(hand));
    }
}
