// Stand-in for Ars Nouveau's search field of its book screens. A stand-in written from this mod's call sites; not
// Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class SearchBar extends EditBox {
    public SearchBar(int x, int y) {
        super(Minecraft.getInstance().font, x, y, 115, 12, Component.translatable("ars_nouveau.spell_book_gui.search"));
    }
}
