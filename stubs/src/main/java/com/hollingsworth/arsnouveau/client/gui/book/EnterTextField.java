// Stand-in for Ars Nouveau's text field of its book screens (the spell name). A stand-in written from this mod's
// call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui.book;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class EnterTextField extends EditBox {
    public EnterTextField(int x, int y) {
        super(Minecraft.getInstance().font, x, y, 115, 12, Component.empty());
    }
}
