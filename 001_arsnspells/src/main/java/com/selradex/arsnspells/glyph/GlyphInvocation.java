package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.spell.target.ValidatedCastTarget;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

/**
 * The context handed to the Iron bridge for one imported-glyph emission: caster, session slot, levels, target, form,
 * payment and the continuation of the Ars spell.
 */
public record GlyphInvocation(
        ServerPlayer caster,
        ImportedGlyphDefinition definition,
        UUID sessionId,
        int recipeIndex,
        int augmentedLevel,
        int nativeLevel,
        ValidatedCastTarget target,
        HitResult hit,
        ResourceLocation form,
        EmissionPayment payment,
        ItemStack casterTool,
        GlyphContinuation continuation) {

    /**
     * The constant is compared first, so a null form (no cast method) gives false.
     */
    public boolean selfForm() {
        return GlyphFamily.Forms.SELF.equals(form);
    }
}
