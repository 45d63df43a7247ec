/*
 * World helpers for ritual game tests. One places a Ritual Brazier and loads one of the mod's
 * rituals into it. The other spawns items that stand still beside it for the ritual to consume.
 * Both take positions relative to the test structure and turn them into world positions through
 * the helper.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.registry.RitualRegistry;
import com.hollingsworth.arsnouveau.common.block.tile.RitualBrazierTile;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The mod's Ars rituals in the world: a brazier lit with one of them, and the items dropped beside
 * it that the ritual consumes.
 */
public final class RitualLifecycleGameTests {
    private RitualLifecycleGameTests() {}

    /** The stack as a still item entity at the relative position. */
    static ItemEntity dropNear(GameTestHelper helper, Vec3 relative, ItemStack stack) {
        // Turns the test-relative position into world coordinates.
        Vec3 at = helper.absoluteVec(relative);
        ItemEntity item = new ItemEntity(helper.getLevel(), at.x, at.y, at.z, stack);
        // Zero motion, so the item stays where it was placed rather than drifting away.
        item.setDeltaMovement(Vec3.ZERO);
        helper.getLevel().addFreshEntity(item);
        return item;
    }

    /** A Ritual Brazier at the relative position, holding the mod's ritual of this id. */
    static RitualBrazierTile lightAnsBrazier(GameTestHelper helper, BlockPos relative, String ritualId) {
        // Placing the block first creates the block entity that the next line reads.
        helper.setBlock(relative, BlockRegistry.RITUAL_BLOCK.get());
        // The cast assumes the ritual block's entity is a RitualBrazierTile.
        RitualBrazierTile tile = (RitualBrazierTile) helper.getBlockEntity(relative);
        // The ritual id always uses the ars_n_spells namespace. For example, "foo" looks up
        // ars_n_spells:foo.
        tile.setRitual(RitualRegistry.getRitual(ResourceLocation.fromNamespaceAndPath("ars_n_spells", ritualId)));
        return tile;
    }
}
