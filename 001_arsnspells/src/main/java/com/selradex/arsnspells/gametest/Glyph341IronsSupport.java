/*
 * Gives game tests a way to watch and adjust Iron's spell events, reshape Iron's spell config and
 * inspect spell books. A probe attaches two Forge listeners for one player that count events,
 * optionally change level and mana cost, and record the last cast; the caller must close it to
 * detach them. setMaxLevel and setSchool use reflection to reach the per-spell config holders.
 * Both return the old value so a test can restore it afterwards. The book helpers add native
 * spells to a spell container and read its slots back, telling native slots apart from Ars
 * cross-cast proxy slots.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.spell.CrossCastNbt;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

final class Glyph341IronsSupport {

    private Glyph341IronsSupport() {
    }

    /**
     * Counters and last-cast fields are written by the listeners on the event thread and read
     * through the static accessors below.
     */
    static final class EventProbe implements AutoCloseable {
        final ServerPlayer player;
        final int levelBonus;
        final double costFactor;
        int levelEvents;
        int castEvents;
        /**
         * -1 means no matching cast event has been seen yet.
         */
        int lastCastLevel = -1;
        int lastCastCost = -1;
        private final Consumer<ModifySpellLevelEvent> levels;
        private final Consumer<SpellOnCastEvent> casts;

        EventProbe(ServerPlayer player, int levelBonus, double costFactor) {
            this.player = player;
            this.levelBonus = levelBonus;
            this.costFactor = costFactor;
            // Events for any other entity are ignored by reference comparison, so only the probed
            // player's events are counted or changed.
            this.levels = event -> {
                if (event.getEntity() != player) {
                    return;
                }
                levelEvents++;
                // A bonus of 0 still counts the event but leaves the level alone.
                if (levelBonus != 0) {
                    event.addLevels(levelBonus);
                }
            };
            this.casts = event -> {
                if (event.getEntity() != player) {
                    return;
                }
                castEvents++;
                if (costFactor != 1.0D) {
                    // The cost is rounded to the nearest integer, e.g. cost 25 with factor 0.5
                    // gives 12.5 and becomes 13; a factor of exactly 1.0 skips the write.
                    event.setManaCost((int) Math.round(event.getManaCost() * costFactor));
                }
                // Level and cost are read after this listener's own change, so the cost recorded
                // is the adjusted one.
                lastCastLevel = event.getSpellLevel();
                lastCastCost = event.getManaCost();
            };
            // The consumer fields are kept so that close can pass the same instances to
            // unregister.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ModifySpellLevelEvent.class, levels);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SpellOnCastEvent.class, casts);
        }

        @Override
        public void close() {
            MinecraftForge.EVENT_BUS.unregister(levels);
            MinecraftForge.EVENT_BUS.unregister(casts);
        }
    }

    /**
     * Registration happens in the constructor, so the listeners are live as soon as this returns.
     */
    static AutoCloseable probe(ServerPlayer player, int levelBonus, double costFactor) {
        return new EventProbe(player, levelBonus, costFactor);
    }

    /**
     * These accessors cast back to EventProbe, so they only accept handles returned by probe; any
     * other AutoCloseable throws ClassCastException.
     */
    static int levelEvents(AutoCloseable probe) { return ((EventProbe) probe).levelEvents; }
    static int castEvents(AutoCloseable probe) { return ((EventProbe) probe).castEvents; }
    static int lastCastLevel(AutoCloseable probe) { return ((EventProbe) probe).lastCastLevel; }
    static int lastCastCost(AutoCloseable probe) { return ((EventProbe) probe).lastCastCost; }
    static void close(AutoCloseable probe) { ((EventProbe) probe).close(); }

    /**
     * Looks up the spell by its id and asks it for the mana cost at the given level.
     */
    static int manaCost(String spell, int level) {
        return SpellRegistry.getSpell(new ResourceLocation(spell)).getManaCost(level);
    }

    /**
     * Reads the private config map of the SpellConfigManager singleton, finds this spell's holder
     * and sets its maximum-level parameter. It returns the previous maximum so the caller can
     * restore it.
     */
    static int setMaxLevel(String spell, int max) {
        AbstractSpell native_ = SpellRegistry.getSpell(new ResourceLocation(spell));
        try {
            // The per-spell config holders are private to SpellConfigManager.
            Class<?> manager = Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigManager");
            Field instance = manager.getField("INSTANCE");
            Field config = manager.getDeclaredField("config");
            config.setAccessible(true);
            Map<?, ?> holders = (Map<?, ?>) config.get(instance.get(null));
            Object holder = holders.get(native_);
            // A missing holder means the config map has no entry for this spell yet, so there is
            // nothing to write to.
            if (holder == null) {
                throw new IllegalStateException("Iron's has no config holder for " + spell + "; was the config built?");
            }
            Object parameter = maxLevelParameter();
            int previous = native_.getMaxLevel();
            holder.getClass()
                    .getMethod("set", Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigParameter"),
                            Object.class)
                    .invoke(holder, parameter, max);
            // Rarity weights are rebuilt after the change, before the new maximum is checked.
            native_.resetRarityWeights();
            // The write is confirmed by reading the maximum back from the spell, so a set that did
            // not take effect fails loudly.
            if (native_.getMaxLevel() != max) {
                throw new IllegalStateException("Iron's still reports " + native_.getMaxLevel() + " for " + spell);
            }
            return previous;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("could not change Iron's maximum level of " + spell, failure);
        }
    }

    private static Object maxLevelParameter() throws ReflectiveOperationException {
        return parameter("MAX_LEVEL");
    }

    /**
     * Resolves a named static constant from SpellConfigParameter, and falls back to the same name
     * on IronConfigParameters when that field does not exist.
     */
    private static Object parameter(String name) throws ReflectiveOperationException {
        try {
            return Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigParameter")
                    .getField(name).get(null);
        } catch (NoSuchFieldException olderBuild) {
            // Fall back to IronConfigParameters where SpellConfigParameter lacks the constant.
            return Class.forName("io.redspace.ironsspellbooks.api.config.IronConfigParameters")
                    .getField(name).get(null);
        }
    }

    /**
     * Works like setMaxLevel but sets the SCHOOL parameter and returns the previous school id as a
     * string.
     */
    static String setSchool(String spell, String school) {
        AbstractSpell native_ = SpellRegistry.getSpell(new ResourceLocation(spell));
        SchoolType target = SchoolRegistry.REGISTRY.get().getValue(new ResourceLocation(school));
        // An unknown school id is rejected before any config is touched.
        if (target == null) {
            throw new IllegalArgumentException("no Iron's school " + school);
        }
        try {
            Class<?> manager = Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigManager");
            Field config = manager.getDeclaredField("config");
            config.setAccessible(true);
            Map<?, ?> holders = (Map<?, ?>) config.get(manager.getField("INSTANCE").get(null));
            Object holder = holders.get(native_);
            if (holder == null) {
                throw new IllegalStateException("Iron's has no config holder for " + spell + "; was the config built?");
            }
            String previous = native_.getSchoolType().getId().toString();
            holder.getClass()
                    .getMethod("set", Class.forName("io.redspace.ironsspellbooks.api.config.SpellConfigParameter"),
                            Object.class)
                    .invoke(holder, parameter("SCHOOL"), target);
            // The check compares toString forms, so the school argument must be given with its
            // namespace to match.
            if (!native_.getSchoolType().getId().toString().equals(school)) {
                throw new IllegalStateException("Iron's still reports " + native_.getSchoolType().getId()
                        + " for " + spell);
            }
            return previous;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("could not change Iron's school of " + spell, failure);
        }
    }

    /**
     * spells and levels are parallel arrays, so levels must be at least as long as spells.
     */
    static void addNativeSpells(ItemStack book, String[] spells, int[] levels) {
        ISpellContainer container = ISpellContainer.getOrCreate(book);
        // Changes go to a mutable copy and only reach the stack when it is written back with
        // ISpellContainer.set at the end.
        ISpellContainerMutable mutable = container.mutableCopy();
        // Capacity is raised to at least two more than the number of spells added, and an already
        // larger capacity is kept.
        if (mutable.getMaxSpellCount() < spells.length + 2) {
            mutable.setMaxSpellCount(spells.length + 2);
        }
        for (int i = 0; i < spells.length; i++) {
            AbstractSpell spell = SpellRegistry.getSpell(new ResourceLocation(spells[i]));
            // Native slots are added unlocked.
            mutable.addSpell(spell, levels[i], false);
        }
        ISpellContainer.set(book, mutable.toImmutable());
    }

    static List<String> nativeSpells(ItemStack book) {
        List<String> out = new ArrayList<>();
        if (!ISpellContainer.isSpellContainer(book)) {
            return out;
        }
        for (SpellSlot slot : ISpellContainer.get(book).getActiveSpells()) {
            String id = slot.getSpell().getSpellId();
            if (CrossCastNbt.isArsCrossProxyId(id)) {
                continue;
            }
            out.add(id + "@" + slot.getLevel());
        }
        return out;
    }

    /**
     * Counts the active slots that nativeSpells skips, using the same proxy-id check; a stack that
     * is not a spell container gives 0.
     */
    static int proxySlots(ItemStack book) {
        if (!ISpellContainer.isSpellContainer(book)) {
            return 0;
        }
        int count = 0;
        for (SpellSlot slot : ISpellContainer.get(book).getActiveSpells()) {
            if (CrossCastNbt.isArsCrossProxyId(slot.getSpell().getSpellId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns 0 for a stack that is not a spell container.
     */
    static int maxSpellCount(ItemStack book) {
        return ISpellContainer.isSpellContainer(book) ? ISpellContainer.get(book).getMaxSpellCount() : 0;
    }

    /**
     * Delegates to IronsGlyphTestSupport.clearCooldowns.
     */
    static void clearCooldowns(ServerPlayer player) {
        IronsGlyphTestSupport.clearCooldowns(player);
    }
}
