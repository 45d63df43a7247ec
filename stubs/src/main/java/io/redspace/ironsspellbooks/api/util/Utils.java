// Stand-in for Iron's Spells' Utils: the block an entity looks at, which its spells aim with, and the spell book
// a player wears in its spellbook slot. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class Utils {
    private static final Map<UUID, ItemStack> SPELLBOOKS = new ConcurrentHashMap<>();

    private Utils() {}

    /** The spell book in the player's spellbook slot, or an empty stack. */
    public static ItemStack getPlayerSpellbookStack(Player player) {
        return SPELLBOOKS.getOrDefault(player.getUUID(), ItemStack.EMPTY);
    }

    /** Puts the book in the player's spellbook slot; an empty stack empties it. */
    public static void setPlayerSpellbookStack(Player player, ItemStack book) {
        SPELLBOOKS.put(player.getUUID(), book);
    }

    /** The first block within {@code reach} of the entity's eyes along its look, or a miss; entities are seen through. */
    public static BlockHitResult getTargetBlock(Level level, LivingEntity entity, ClipContext.Fluid clipContext, double reach) {
        return (BlockHitResult) ProjectileUtil.getHitResultOnViewVector(entity, target -> false, reach);
    }
}
