/*
 * Test helpers that watch and steer Iron's Spellbooks from game tests. A probe subscribes two
 * listeners to the NeoForge bus for one player; they count spell-level and cast events, can raise
 * levels or scale mana cost, and stay active until the probe is closed. Callers hold the probe as
 * an AutoCloseable and read it through the static accessors. Two setters rewrite a spell's maximum
 * level or school in Iron's config through reflection, then confirm the change. The other helpers
 * read a spell container, splitting its active slots into native spells and cross-mod proxy slots.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.spell.CrossModSpellComponents;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

final class Glyph341IronsSupport {
    private Glyph341IronsSupport() {}

    /**
     * The counters are plain ints written by the bus listeners; lastCastLevel stays -1 until a
     * matching cast event arrives.
     */
    static final class EventProbe implements AutoCloseable {
        int levelEvents;
        int castEvents;
        int lastCastLevel = -1;

        private final Consumer<ModifySpellLevelEvent> levels;
        private final Consumer<SpellOnCastEvent> casts;

        EventProbe(ServerPlayer player, int levelBonus, int castLevelBonus, double costFactor) {
            levels = event -> {
                // The reference comparison keeps events from other entities out of the counts.
                if (event.getEntity() != player) return;
                levelEvents++;
                if (levelBonus != 0) event.addLevels(levelBonus);
            };
            casts = event -> {
                if (event.getEntity() != player) return;
                castEvents++;
                if (castLevelBonus != 0) event.setSpellLevel(event.getSpellLevel() + castLevelBonus);
                // The cost is scaled and rounded to the nearest int: a cost of 25 with factor 0.5
                // gives 12.5, which rounds to 13. A factor of 1.0 leaves the cost alone.
                if (costFactor != 1.0) event.setManaCost((int) Math.round(event.getManaCost() * costFactor));
                // The level is read after the bonus is applied, so a level 3 cast with a bonus of
                // 2 records 5.
                lastCastLevel = event.getSpellLevel();
            };
            // The false argument means cancelled events are not delivered, so they are neither
            // counted nor changed.
            NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ModifySpellLevelEvent.class, levels);
            NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SpellOnCastEvent.class, casts);
        }

        @Override
        public void close() {
            // Unregisters the same consumer instances that were added. A probe left open keeps
            // counting and changing events for its player.
            NeoForge.EVENT_BUS.unregister(levels);
            NeoForge.EVENT_BUS.unregister(casts);
        }
    }

    static AutoCloseable probe(ServerPlayer player, int levelBonus, int castLevelBonus, double costFactor) {
        return new EventProbe(player, levelBonus, castLevelBonus, costFactor);
    }

    /**
     * Each accessor casts back to EventProbe, so it accepts only objects made by probe; any other
     * AutoCloseable throws ClassCastException.
     */
    static int levelEvents(AutoCloseable probe) {
        return ((EventProbe) probe).levelEvents;
    }

    static int castEvents(AutoCloseable probe) {
        return ((EventProbe) probe).castEvents;
    }

    static int lastCastLevel(AutoCloseable probe) {
        return ((EventProbe) probe).lastCastLevel;
    }

    static void close(AutoCloseable probe) {
        ((EventProbe) probe).close();
    }

    static int maxLevel(String spell) {
        return SpellRegistry.getSpell(ResourceLocation.parse(spell)).getMaxLevel();
    }

    /** Sets Iron's maximum level of a spell through its config holder; returns the previous maximum. */
    static int setMaxLevel(String spell, int max) {
        AbstractSpell abstractSpell = SpellRegistry.getSpell(ResourceLocation.parse(spell));
        // Iron's keeps per-spell settings in a private config map on the manager's INSTANCE, keyed
        // by spell. The map is read reflectively and the spell's holder is edited in place.
        try {
            Class<?> manager = Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigManager");
            java.lang.reflect.Field config = manager.getDeclaredField("config");
            config.setAccessible(true);
            Map<?, ?> holders = (Map<?, ?>) config.get(manager.getField("INSTANCE").get(null));
            Object holder = holders.get(abstractSpell);
            // This is thrown inside the try, but it is not a reflective exception, so it reaches
            // the caller unwrapped.
            if (holder == null) throw new IllegalStateException("Iron's has no config holder for " + spell);
            Class<?> parameterType = Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigParameter");
            Object parameter = parameterType.getField("MAX_LEVEL").get(null);
            int previous = abstractSpell.getMaxLevel();
            holder.getClass().getMethod("set", parameterType, Object.class).invoke(holder, parameter, max);
            // Rarity weights are recomputed after the change, and the read-back below confirms
            // that the spell now reports the new maximum.
            abstractSpell.resetRarityWeights();
            if (abstractSpell.getMaxLevel() != max) {
                throw new IllegalStateException("Iron's still reports " + abstractSpell.getMaxLevel());
            }
            // The returned old maximum lets a test restore it with a second call.
            return previous;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("could not change Iron's maximum level of " + spell, failure);
        }
    }

    /** Moves a spell to another Iron's school through its config holder; returns the previous school id. */
    static String setSchool(String spell, String school) {
        AbstractSpell abstractSpell = SpellRegistry.getSpell(ResourceLocation.parse(spell));
        SchoolType target = SchoolRegistry.REGISTRY.get(ResourceLocation.parse(school));
        // An unknown school id fails before any config is touched.
        if (target == null) throw new IllegalArgumentException("no Iron's school " + school);
        try {
            Class<?> manager = Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigManager");
            java.lang.reflect.Field config = manager.getDeclaredField("config");
            config.setAccessible(true);
            Map<?, ?> holders = (Map<?, ?>) config.get(manager.getField("INSTANCE").get(null));
            Object holder = holders.get(abstractSpell);
            if (holder == null) throw new IllegalStateException("Iron's has no config holder for " + spell);
            Class<?> parameterType = Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigParameter");
            String previous = abstractSpell.getSchoolType().getId().toString();
            holder.getClass().getMethod("set", parameterType, Object.class)
                    .invoke(holder, parameterType.getField("SCHOOL").get(null), target);
            // The read-back compares full id strings, so the school must be passed as
            // namespace:path. A bare name such as fire parses to minecraft:fire and fails this
            // check.
            if (!abstractSpell.getSchoolType().getId().toString().equals(school)) {
                throw new IllegalStateException("Iron's still reports " + abstractSpell.getSchoolType().getId());
            }
            return previous;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("could not change Iron's school of " + spell, failure);
        }
    }

    /** The non-proxy spells of an Iron's spell container, as {@code id@level}. */
    static List<String> nativeSpells(ItemStack book) {
        // Returns an empty list for an item that is not a spell container. Entries look like
        // irons_spellbooks:firebolt@3.
        List<String> out = new ArrayList<>();
        if (!ISpellContainer.isSpellContainer(book)) return out;
        for (SpellSlot slot : ISpellContainer.get(book).getActiveSpells()) {
            String id = slot.getSpell().getSpellId();
            if (!CrossModSpellComponents.isArsCrossProxyId(id)) out.add(id + "@" + slot.getLevel());
        }
        return out;
    }

    /**
     * Counts the slots that nativeSpells leaves out, so the two together cover every active slot.
     */
    static int proxySlots(ItemStack book) {
        if (!ISpellContainer.isSpellContainer(book)) return 0;
        int count = 0;
        for (SpellSlot slot : ISpellContainer.get(book).getActiveSpells()) {
            if (CrossModSpellComponents.isArsCrossProxyId(slot.getSpell().getSpellId())) count++;
        }
        return count;
    }

    static int maxSpellCount(ItemStack book) {
        // An item that is not a spell container reports 0 instead of failing.
        return ISpellContainer.isSpellContainer(book) ? ISpellContainer.get(book).getMaxSpellCount() : 0;
    }
}
