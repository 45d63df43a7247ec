// Stand-in for Ars Nouveau's book screen of a held caster (a spell book): the local player, the hand and the book
// stack it was opened with, and the selected spell slot of the book. A stand-in written from this mod's call
// sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui.book;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class SpellSlottedScreen extends BaseBook {
    public final Player player;
    public final InteractionHand hand;
    public final ItemStack bookStack;
    public int selectedSpellSlot;

    public SpellSlottedScreen(InteractionHand hand) {
        this.hand = hand;
        this.player = Minecraft.getInstance().player;
        this.bookStack = player.getItemInHand(hand).copy();
    }
}
