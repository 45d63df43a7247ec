/*
 * Provides the one process-wide IronGlyphBridge, choosing between the Iron's-backed runtime and
 * the Absent fallback. get() uses double-checked locking on a volatile field, so concurrent first
 * calls still pick and publish a single instance, and later calls read the field without locking.
 * Absent answers each query with a neutral value and rejects every invocation with a dormant
 * message key.
 */
package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.GlyphInvocation;
import com.selradex.arsnspells.glyph.behavior.LiveSpellFacts;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Single access point for the Iron's glyph bridge. Resolved lazily, once: the runtime when Iron's is
 * loaded, otherwise the absent stand-in.
 */
public final class IronGlyphBridges {

    /**
     * Volatile so a thread that reads a non-null value also sees the fully constructed bridge it
     * refers to.
     */
    private static volatile IronGlyphBridge bridge;

    private IronGlyphBridges() {}

    public static IronGlyphBridge get() {
        // Reading the volatile field once into a local keeps the common already-resolved path to a
        // single read with no lock.
        IronGlyphBridge current = bridge;
        if (current == null) {
            synchronized (IronGlyphBridges.class) {
                // Re-read under the lock, since another thread may have resolved the bridge while
                // this one waited.
                current = bridge;
                if (current == null) {
                    // IronsCompat.isLoaded() is consulted only here, so the choice is fixed for
                    // the rest of the process once made.
                    current = IronsCompat.isLoaded() ? new IronsGlyphRuntime() : Absent.INSTANCE;
                    bridge = current;
                }
            }
        }
        return current;
    }

    /**
     * The bridge used when Iron's is not loaded. Every query answers "absent" or refuses.
     */
    static final class Absent implements IronGlyphBridge {

        static final Absent INSTANCE = new Absent();

        @Override public boolean present() { return false; }

        @Override public SpellState spellState(ResourceLocation id) { return SpellState.MISSING; }

        @Override public LiveSpellFacts liveFacts(ResourceLocation id, int registryMaxLevel) { return null; }

        @Override public String rarity(ResourceLocation id, int level) { return null; }

        @Override public boolean meetsLearning(Player player, ResourceLocation id) { return false; }

        /**
         * NaN makes every numeric comparison false, so a check such as cost <= available never
         * passes on this bridge.
         */
        @Override public double manaCost(ResourceLocation id, int level) { return Double.NaN; }

        @Override public double lpCost(ServerPlayer player, ResourceLocation id, int level, double lpValue) { return Double.NaN; }

        @Override public int castTimeTicks(ResourceLocation id, int level) { return -1; }

        @Override public Optional<Component> spellName(ResourceLocation id) { return Optional.empty(); }

        @Override public ResourceLocation icon(ResourceLocation id) { return null; }

        @Override public ItemStack filledScroll(ResourceLocation id, int level) { return ItemStack.f_41583_; }

        @Override public ScrollReading readScroll(ItemStack stack) { return ScrollReading.of(ScrollReading.Kind.NOT_A_SCROLL); }

        @Override public InvocationOutcome invoke(GlyphInvocation invocation) {
            // The two-argument constructor behind rejected() sets finalLevel to -1, marking that
            // no level was settled.
            return InvocationOutcome.rejected("message.ars_n_spells.glyph.dormant.irons_absent");
        }

        @Override public boolean nativeCastInProgress(net.minecraft.world.entity.player.Player player) { return false; }

        @Override public List<NativeSpell> nativeSpells() { return List.of(); }

        @Override public void cancelChildCast(ServerPlayer player, ResourceLocation id, String castingSlot) {}

        @Override public boolean onCooldown(Player player, ResourceLocation id) { return false; }

        @Override public boolean hasRecast(Player player, ResourceLocation id) { return false; }

        /**
         * The base level is returned unchanged, with no adjustment for the player.
         */
        @Override public int levelFor(ResourceLocation id, int baseLevel, Player player) { return baseLevel; }

        @Override public boolean creativeFree(Player player) { return false; }

        @Override public boolean creativeNoCooldown(Player player) { return false; }
    }
}
