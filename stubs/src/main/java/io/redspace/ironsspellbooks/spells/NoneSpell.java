// Stand-in for Iron's Spells' NoneSpell: the empty spell, irons_spellbooks:none. A stand-in written from this
// mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import net.minecraft.resources.ResourceLocation;

public class NoneSpell extends AbstractSpell {
    public NoneSpell() {
        super(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "none"), null, CastType.NONE, 0, 0,
                SpellRarity.COMMON, 0, 0, 0, 0, false);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
