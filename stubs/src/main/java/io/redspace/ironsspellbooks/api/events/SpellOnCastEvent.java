// Stand-in for Iron's Spells' SpellOnCastEvent: posted on the game bus as a player's spell goes off;
// listeners may change its level and mana cost. A stand-in written from this mod's call sites; not Iron's
// Spells' code.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class SpellOnCastEvent extends PlayerEvent {
    private final String spellId;
    private int spellLevel;
    private int manaCost;
    private final SchoolType schoolType;
    /**
     * No getter returns the cast source here, unlike Iron's Spells' event, which has
     * getCastSource.
     */
    private final CastSource castSource;

    public SpellOnCastEvent(Player player, String spellId, int spellLevel, int manaCost, SchoolType schoolType,
                            CastSource castSource) {
        super(player);
        this.spellId = spellId;
        this.spellLevel = spellLevel;
        this.manaCost = manaCost;
        this.schoolType = schoolType;
        this.castSource = castSource;
    }

    public String getSpellId() {
        return spellId;
    }

    public int getSpellLevel() {
        return spellLevel;
    }

    public SchoolType getSchoolType() {
        return schoolType;
    }

    public int getManaCost() {
        return manaCost;
    }

    public void setSpellLevel(int spellLevel) {
        this.spellLevel = spellLevel;
    }

    public void setManaCost(int manaCost) {
        this.manaCost = manaCost;
    }
}
