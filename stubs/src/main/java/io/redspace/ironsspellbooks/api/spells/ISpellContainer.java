// Stand-in for Iron's Spells' ISpellContainer: the spells an item (scroll or spell book) carries, kept as a
// data component on the stack and saved with it. A stand-in written from this mod's call sites; not Iron's
// Spells' code.
package io.redspace.ironsspellbooks.api.spells;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    /** Saved as {max, spells: [{id, level, index}]}; a spell no longer registered fails the load. */
    Codec<ISpellContainer> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ISpellContainer container) {
            List<T> spells = new ArrayList<>();
            for (SpellSlot slot : container.getActiveSpells()) {
                Map<String, T> spell = new LinkedHashMap<>();
                spell.put("id", ops.createString(slot.spellData().getSpell().getSpellId()));
                spell.put("level", ops.createInt(slot.spellData().getLevel()));
                spell.put("index", ops.createInt(slot.index()));
                spells.add(ops.createMap(spell));
            }
            Map<String, T> saved = new LinkedHashMap<>();
            saved.put("max", ops.createInt(container.getMaxSpellCount()));
            saved.put("spells", ops.createList(spells.stream()));
            return DataResult.success(ops.createMap(saved));
        }

        @Override
        public <T> DataResult<ISpellContainer> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(saved -> ops.getStream(saved.get("spells")).flatMap(stream -> {
                List<SpellSlot> slots = new ArrayList<>();
                for (T entry : (Iterable<T>) stream::iterator) {
                    Map<String, T> spell = ops.getMap(entry).result().orElse(Map.of());
                    AbstractSpell found = SpellRegistry.REGISTRY.get(ResourceLocation.tryParse(
                            ops.getStringValue(spell.get("id")).result().orElse("")));
                    if (found == null) return DataResult.error("Unknown spell " + spell.get("id"));
                    slots.add(new SpellSlot(new SpellData(found, ops.getNumberValue(spell.get("level")).result().orElse(0).intValue()),
                            ops.getNumberValue(spell.get("index")).result().orElse(0).intValue()));
                }
                return ops.getNumberValue(saved.get("max")).map(max -> new SpellContainer(max.intValue(), slots));
            }));
        }
    };

    DataComponentType<ISpellContainer> SPELL_CONTAINER = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            "irons_spellbooks:spell_container", DataComponentType.<ISpellContainer>builder().persistent(CODEC).build());

    int getMaxSpellCount();

    List<SpellSlot> getActiveSpells();

    boolean isEmpty();

    /** The spell in the slot at {@code index}, or {@link SpellData#EMPTY} when the slot is empty. */
    default SpellData getSpellAtIndex(int index) {
        for (SpellSlot slot : getActiveSpells()) {
            if (slot.index() == index) return slot.spellData();
        }
        return SpellData.EMPTY;
    }

    /** The slot that holds {@code spell}, or -1. */
    default int getIndexForSpell(AbstractSpell spell) {
        for (SpellSlot slot : getActiveSpells()) {
            if (slot.getSpell() == spell) return slot.index();
        }
        return -1;
    }

    /** An editable copy; the stack changes only when the edited container is {@link #set} back on it. */
    default ISpellContainerMutable mutableCopy() {
        return new SpellContainer.Mutable(getMaxSpellCount(), getActiveSpells());
    }

    /** The stack's container, or an empty one without slots. */
    static ISpellContainer get(ItemStack stack) {
        return stack.getOrDefault(SPELL_CONTAINER, new SpellContainer(0, List.of()));
    }

    static boolean isSpellContainer(ItemStack stack) {
        return stack.has(SPELL_CONTAINER);
    }

    /** The stack's container; a spell book without one is given an empty one of its size. */
    static ISpellContainer getOrCreate(ItemStack stack) {
        if (!isSpellContainer(stack) && stack.getItem() instanceof SpellBook book) {
            set(stack, new SpellContainer(book.getMaxSpellSlots(), List.of()));
        }
        return get(stack);
    }

    static void set(ItemStack stack, ISpellContainer container) {
        stack.set(SPELL_CONTAINER, container);
    }

    /** Makes {@code stack} a one-slot scroll holding {@code spell} at {@code level}. */
    static void createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        stack.set(SPELL_CONTAINER, new SpellContainer(1, List.of(new SpellSlot(new SpellData(spell, level), 0))));
    }
}
