// Stand-in for Iron's Spells' SpellPreCastEvent: posted on the game bus before a player casts; canceling it
// stops the cast. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class SpellPreCastEvent extends PlayerEvent implements ICancellableEvent {
    private final String spellId;
    private final int spellLevel;
    private final SchoolType schoolType;
    private final CastSource castSource;

    public SpellPreCastEvent(Player player, String spellId, int spellLevel, SchoolType schoolType, CastSource castSource) {
        super(player);
        this.spellId = spellId;
        this.spellLevel = spellLevel;
        this.schoolType = schoolType;
        this.castSource = castSource;
    }

    /**
     * The only getter here; Iron's Spells' event also returns level, school and cast source.
     */
    public String getSpellId() {
        return spellId;
    }
}
