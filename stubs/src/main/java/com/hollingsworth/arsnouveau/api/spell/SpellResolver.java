// Stand-in for Ars Nouveau's SpellResolver: runs one cast. It checks the spell with the standard validator
// (telling a player the first error) and the caster's Ars mana, posts the cast event, hands the cast to the form
// (at the block or entity it was cast at, if any), which hands each effect, with the augments that follow it, the
// hit in recipe order until the spell ends, is canceled or is delayed; only when the form went ahead does it then
// spend the spell's cost, in a step of its own. The full
// spell engine (Ars's own effects) is not rebuilt. A stand-in written from this mod's call sites; not Ars
// Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import com.hollingsworth.arsnouveau.api.event.DelayedSpellEvent;
import com.hollingsworth.arsnouveau.api.event.SpellCastEvent;
import com.hollingsworth.arsnouveau.api.event.SpellResolveEvent;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.common.spell.validation.StandardSpellValidator;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;

public class SpellResolver {
    public SpellContext spellContext;
    /** The spell's form, its first part; null when it has none. */
    public AbstractCastMethod castType;
    /** Whether the caster's Ars mana pays the spell's cost; false when the caller has paid for the cast. */
    public boolean payCost = true;
    private HitResult lastHit;

    public SpellResolver(SpellContext spellContext) {
        this.spellContext = spellContext;
        Spell spell = spellContext.getSpell();
        this.castType = !spell.isEmpty() && spell.unsafeList().get(0) instanceof AbstractCastMethod form ? form : null;
    }

    /** Casts the spell: false when it is empty, invalid, vetoed, unpaid, has no form first or its form did not go ahead. */
    public boolean onCast(ItemStack stack, Level level) {
        return cast(stack, level, null);
    }

    /** Casts the spell at the block the context names. */
    public boolean onCastOnBlock(UseOnContext context) {
        return cast(context.getItemInHand(), context.getLevel(), context.getHitResult());
    }

    /** Casts the spell at the block hit, with the item the spell was cast from. */
    public boolean onCastOnBlock(BlockHitResult hit) {
        return cast(spellContext.getCasterTool(), spellContext.getUnwrappedCaster().level(), hit);
    }

    /** Casts the spell at the entity. */
    public boolean onCastOnEntity(ItemStack stack, Entity target, InteractionHand hand) {
        return cast(stack, target.level(), new EntityHitResult(target));
    }

    private boolean cast(ItemStack stack, Level level, HitResult target) {
        Spell spell = spellContext.getSpell();
        LivingEntity caster = spellContext.getUnwrappedCaster();
        if (spell.isEmpty() || !(spell.unsafeList().get(0) instanceof AbstractCastMethod)) return false;
        List<SpellValidationError> errors = new StandardSpellValidator(true).validate(spell.unsafeList());
        if (!errors.isEmpty()) {
            if (caster instanceof Player player) player.displayClientMessage(errors.get(0).makeTextComponentExisting(), false);
            return false;
        }
        // A cast that cannot be paid is not posted.
        if (payer() != null && !enoughMana(caster)) return false;
        if (NeoForge.EVENT_BUS.post(new SpellCastEvent(spell, spellContext)).isCanceled()) return false;
        AbstractCastMethod method = (AbstractCastMethod) spellContext.nextPart();
        SpellStats stats = new SpellStats(spell.augmentsAfter(0));
        boolean launched = target == null
                ? method.onCast(stack, caster, level, stats, spellContext, this)
                : method.onCastOnTarget(target, stack, caster, level, stats, spellContext, this);
        if (launched) expendMana();
        return launched;
    }

    /** Whether the entity's Ars mana covers the spell's cost. */
    public boolean enoughMana(LivingEntity entity) {
        // The cost checked here and spent in expendMana is the spell's getCost as it stands; Ars
        // Nouveau's resolver first works the cost out through SpellCostCalcEvent, whose listeners
        // can change it, while this stub posts no such event.
        return CapabilityRegistry.getMana(entity).getCurrentMana() >= spellContext.getSpell().getCost();
    }

    /** Spends the spell's cost, once its form went ahead. */
    public void expendMana() {
        ManaCap mana = payer();
        if (mana != null) mana.removeMana(spellContext.getSpell().getCost());
    }

    /** The Ars mana that pays; none for creative players and casters without Ars mana, who cast for free. */
    private ManaCap payer() {
        LivingEntity caster = spellContext.getUnwrappedCaster();
        return payCost && caster instanceof Player player && !player.isCreative() ? CapabilityRegistry.getMana(caster) : null;
    }

    /** Resolves the parts after the current index against {@code hit}. */
    public void onResolveEffect(Level world, HitResult hit) {
        lastHit = hit;
        Spell spell = spellContext.getSpell();
        LivingEntity shooter = spellContext.getUnwrappedCaster();
        while (spellContext.hasNextPart() && !spellContext.isCanceled() && !spellContext.isDelayed()) {
            int index = spellContext.getCurrentIndex();
            if (!(spellContext.nextPart() instanceof AbstractEffect effect)) continue;
            effect.onResolve(hit, world, shooter, new SpellStats(spell.augmentsAfter(index)), spellContext, this);
            NeoForge.EVENT_BUS.post(new SpellResolveEvent.Post(spellContext));
        }
    }

    /** Continues a delayed spell at the hit its delay carries. */
    public void resume(Level world) {
        DelayedSpellEvent delay = spellContext.getDelayedSpellEvent();
        HitResult hit = delay != null ? delay.result : lastHit;
        spellContext.clearDelay();
        onResolveEffect(world, hit);
    }
}
