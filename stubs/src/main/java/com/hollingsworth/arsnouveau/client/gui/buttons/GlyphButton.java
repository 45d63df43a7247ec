// Stand-in for Ars Nouveau's palette button of one glyph in the spell book, with the findings that adding it to
// the spell at hand would give. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui.buttons;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class GlyphButton extends Button {
    public final AbstractSpellPart abstractSpellPart;
    public final List<SpellValidationError> validationErrors = new ArrayList<>();

    public GlyphButton(int x, int y, AbstractSpellPart part, OnPress onPress) {
        super(x, y, 16, 16, Component.literal(part.getLocaleName()), onPress, DEFAULT_NARRATION);
        this.abstractSpellPart = part;
    }
}
