/*
 * Forwards imported glyph resolution to GlyphInvocations.resolve, passing every argument through
 * unchanged and adding no behaviour of its own.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** Delegates imported glyph resolution to the shared invocation. */
public final class ImportedGlyphRuntime {
    private ImportedGlyphRuntime() {}

    public static void resolve(ImportedIronEffect effect, HitResult hit, Level world,
            LivingEntity shooter, SpellStats stats, SpellContext context,
            SpellResolver resolver) {
        GlyphInvocations.resolve(effect, hit, world, shooter, stats, context, resolver);
    }
}
