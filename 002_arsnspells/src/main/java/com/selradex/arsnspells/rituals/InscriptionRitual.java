/*
 * An Ars ritual set up for binding or for uninscription. It records the starting player, counts
 * ticks until WORK_TICKS and then acts once on the item entities around the brazier. The items are
 * sorted by InscriptionInputs, and then the entries are either removed or bound, or nothing is
 * done. The ritual finishes after that single pass whatever the outcome.
 */
package com.selradex.arsnspells.rituals;

import com.hollingsworth.arsnouveau.api.ritual.AbstractRitual;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.IronsSpellbookBinder;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's two Ars rituals over the items dropped by their Ritual Brazier, three seconds after it is lit:
 * {@code ars_n_spells:spellbook_binding} binds each dropped Ars carrier into the one dropped Iron's spell book, and
 * {@code ars_n_spells:spell_uninscription} takes every Ars entry out of the dropped inscribed items. An item there
 * that the ritual cannot work on refuses it, and nothing changes.
 */
public class InscriptionRitual extends AbstractRitual {
    /**
     * Sixty ticks, three seconds at the normal twenty ticks per second.
     */
    private static final int WORK_TICKS = 60;
    /**
     * Item entities within three blocks of the brazier's box on each side are included.
     */
    private static final double RADIUS = 3.0D;

    private final InscriptionInputs.Operation operation;
    @Nullable
    private ServerPlayer player;
    private int ticks;

    public InscriptionRitual(InscriptionInputs.Operation operation) {
        this.operation = operation;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return ResourceLocation.fromNamespaceAndPath("ars_n_spells",
                operation == InscriptionInputs.Operation.BINDING ? "spellbook_binding" : "spell_uninscription");
    }

    @Override
    public void onStart(@Nullable Player player) {
        // Anyone who is not a server player, including a null starter, is stored as null and
        // passed to the binder as such.
        this.player = player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }

    @Override
    public void tick() {
        // The counter is raised before the test, so the work runs on the sixtieth call.
        if (++ticks < WORK_TICKS) return;
        List<ItemEntity> items = getWorld().getEntities(null, new AABB(getPos()).inflate(RADIUS), ItemEntity.class::isInstance)
                .stream().map(ItemEntity.class::cast).toList();
        InscriptionInputs inputs = InscriptionInputs.classify(items, operation);
        // Uninscription acts on every inscribed item at once, but only when there is no stray
        // item; it changes the stacks in place.
        if (inputs.strays.isEmpty() && operation == InscriptionInputs.Operation.UNINSCRIPTION) {
            inputs.inscribed.forEach(item -> IronsBookBindingUtil.removeAllArsEntries(item.getItem()));
        } else if (inputs.strays.isEmpty() && inputs.inscribed.size() == 1) {
            for (ItemEntity carrier : inputs.sources) {
                IronsSpellbookBinder.bind(player, carrier.getItem(), inputs.inscribed.get(0).getItem(),
                        IronsSpellbookBinder.Caller.RITUAL);
                // A fully used carrier's entity is removed so no empty item stays in the world.
                if (carrier.getItem().isEmpty()) carrier.discard();
            }
        }
        // Reached on both success and refusal, so the ritual never runs its work twice.
        setFinished();
    }
}
