// Stand-in for Ars Nouveau's spell book cell: one position of the spell being composed, the glyph in it (if any)
// and the findings about it; its tooltip names the glyph and lists the findings. A stand-in written from this mod's
// call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui.buttons;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class CraftingButton extends Button {
    public final int slotNum;
    protected @Nullable AbstractSpellPart abstractSpellPart;
    public final List<SpellValidationError> validationErrors = new ArrayList<>();

    public CraftingButton(int x, int y, int slotNum, OnPress onPress) {
        super(x, y, 20, 20, Component.empty(), onPress, DEFAULT_NARRATION);
        this.slotNum = slotNum;
    }

    public @Nullable AbstractSpellPart getAbstractSpellPart() {
        return abstractSpellPart;
    }

    public void setAbstractSpellPart(@Nullable AbstractSpellPart part) {
        this.abstractSpellPart = part;
        setMessage(part == null ? Component.empty() : Component.literal(part.getLocaleName()));
    }

    public void getTooltip(List<Component> tooltip) {
        if (abstractSpellPart == null) {
            return;
        }
        tooltip.add(Component.literal(abstractSpellPart.getLocaleName()));
        for (SpellValidationError error : validationErrors) {
            tooltip.add(error.makeTextComponentExisting());
        }
    }
}
