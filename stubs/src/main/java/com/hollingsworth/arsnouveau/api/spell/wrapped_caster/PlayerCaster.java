// Stand-in for Ars Nouveau's PlayerCaster: a player as a spell's caster. A stand-in written from this mod's call
// sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell.wrapped_caster;

import net.minecraft.world.entity.player.Player;

public class PlayerCaster extends LivingCaster {
    public PlayerCaster(Player player) {
        super(player);
    }
}
