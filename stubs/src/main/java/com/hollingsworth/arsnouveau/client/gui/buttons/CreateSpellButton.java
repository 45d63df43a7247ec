// Stand-in for Ars Nouveau's spell book button that saves the spell being composed to the book. A stand-in written
// from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui.buttons;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class CreateSpellButton extends Button {
    public CreateSpellButton(int x, int y, OnPress onPress) {
        super(x, y, 50, 12, Component.literal("Create"), onPress, DEFAULT_NARRATION);
    }
}
