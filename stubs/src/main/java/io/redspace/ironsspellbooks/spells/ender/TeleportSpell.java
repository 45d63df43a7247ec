// Stand-in for Iron's Spells' Teleport spell: its cast moves the caster to the destination its cast data
// holds; the destination is the top of the aimed block. World collision search is not rebuilt. A stand-in
// written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.spells.ender;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TeleportSpell extends AbstractSpell {
    public TeleportSpell() {
        super(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "teleport"), SchoolRegistry.ENDER,
                CastType.INSTANT, 1, 5, SpellRarity.UNCOMMON, 20, 2, 0, 100, false);
    }

    /** Reach in blocks at a level. */
    private float getDistance(int spellLevel, LivingEntity caster) {
        return 12 + 4 * spellLevel;
    }

    /** Standing on top of the aimed block. */
    public static Vec3 solveTeleportDestination(Level level, LivingEntity entity, BlockPos blockPos, Vec3 aimed) {
        return Vec3.atBottomCenterOf(blockPos.above());
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // With no TeleportData the cast does nothing here; Iron's then finds a destination along
        // the caster's aim.
        if (playerMagicData.getAdditionalCastData() instanceof TeleportData data) {
            Vec3 to = data.teleportTargetPosition();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new io.redspace.ironsspellbooks.api.events.SpellTeleportEvent(entity, to));
            entity.teleportTo(to.x, to.y, to.z);
        }
    }

    /** Where the caster lands. */
    public record TeleportData(Vec3 teleportTargetPosition) implements ICastData {}
}
