// Stand-in for Ars Nouveau's Glyph item: named "Glyph of" its spell part's name; using it teaches its spell part to
// the player, counts the known glyphs as the player's glyph bonus and uses up one item; a part already known is refused. A stand-in written from
// this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.items;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Glyph extends Item {
    public final AbstractSpellPart spellPart;

    public Glyph(AbstractSpellPart part) {
        super(new Item.Properties());
        this.spellPart = part;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable("ars_nouveau.glyph_of", spellPart.getLocaleName());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return InteractionResultHolder.success(stack);
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player);
        if (cap == null || !cap.unlockGlyph(spellPart)) {
            return InteractionResultHolder.fail(stack);
        }
        CapabilityRegistry.getMana(player).setGlyphBonus(cap.getKnownGlyphs().size());
        stack.shrink(1);
        return InteractionResultHolder.success(stack);
    }
}
