// Stand-in for Ars Nouveau's SpellValidationError: one validation finding at a recipe position. A stand-in
// written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import net.minecraft.network.chat.MutableComponent;

public interface SpellValidationError {
    int getPosition();

    MutableComponent makeTextComponentExisting();

    MutableComponent makeTextComponentAdding();
}
