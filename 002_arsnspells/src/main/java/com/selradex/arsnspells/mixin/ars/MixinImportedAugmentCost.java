/*
 * Makes Ars Nouveau's Amplify and Dampen augments cost nothing when applied to an
 * ImportedIronEffect part. It does this by returning 0 from the start of the augment cost lookup.
 * Any other augment or part leaves the callback alone, so the normal cost calculation runs.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractAugment.class, remap = false)
public abstract class MixinImportedAugmentCost {
    @Inject(method = "getCostForPart", at = @At("HEAD"), cancellable = true)
    private void arsnspells$importedLevelAugmentsArePricedByIrons(AbstractSpellPart part, CallbackInfoReturnable<Integer> cir) {
        // Going through Object lets the mixin class be compared with the augment singletons, since
        // a direct comparison between unrelated class types does not compile.
        Object self = this;
        if (part instanceof ImportedIronEffect && (self == AugmentAmplify.INSTANCE || self == AugmentDampen.INSTANCE)) {
            cir.setReturnValue(0);
        }
    }
}
