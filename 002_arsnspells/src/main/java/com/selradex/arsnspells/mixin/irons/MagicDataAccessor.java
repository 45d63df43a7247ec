/*
 * Two setters that swap the recasts and cooldowns objects inside a MagicData for ones passed in,
 * so two MagicData instances can share the same objects.
 */
package com.selradex.arsnspells.mixin.irons;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerRecasts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets a detached {@link MagicData} share a player's real recasts and cooldowns by reference, so a
 * native cast run against it reads and updates the player's own state.
 */
@Mixin(value = MagicData.class, remap = false)
public interface MagicDataAccessor {
    /**
     * Replaces the MagicData's recasts with the object given; later changes made through either
     * holder are seen by both.
     */
    @Accessor("playerRecasts")
    void arsnspells$setPlayerRecasts(PlayerRecasts recasts);

    /**
     * Replaces the MagicData's cooldowns with the object given, shared the same way as the
     * recasts.
     */
    @Accessor("playerCooldowns")
    void arsnspells$setPlayerCooldowns(PlayerCooldowns cooldowns);
}
