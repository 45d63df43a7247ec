/*
 * Turns the HitResult held in f_91077_ into a TargetHint: an entity hint from the hit entity's
 * m_19879_ value, a block hint with position and face, or NONE.
 */
package com.selradex.arsnspells.client;

import com.selradex.arsnspells.spell.target.TargetHint;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class CrossCastClientHints {
    private CrossCastClientHints() {}

    public static TargetHint current() {
        HitResult hit = Minecraft.m_91087_().f_91077_;
        if (hit instanceof EntityHitResult entityHit) return TargetHint.entity(entityHit.m_82443_().m_19879_());
        // A null hit, or a BlockHitResult whose m_6662_ type is not BLOCK, falls through to NONE.
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) return TargetHint.block(blockHit.m_82425_(), blockHit.m_82434_());
        return TargetHint.NONE;
    }
}
