package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.spell.irons.ArsCrossProxySpell;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellTeleportEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Probes of the Iron's Spellbooks runtime used by the gametests.
 *
 * <p>{@link #onCooldown} reads a spell's Iron's cooldown; {@link #castingSpell} and
 * {@link #watchCasts} expose which spell Iron's is casting.</p>
 */
final class IronsGlyphTestSupport {

    private IronsGlyphTestSupport() {
    }

    /** Whether the entity currently has Iron's slowed effect. */
    static boolean slowed(LivingEntity entity) {
        return entity.m_21023_(MobEffectRegistry.SLOWED.get());
    }

    /** True while this spell is on Iron's cooldown for the player. */
    static boolean onCooldown(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(new ResourceLocation(spellId));
        // An unregistered id does not fail here; Iron's answers its none sentinel, so the cooldown
        // of that sentinel is what gets read.
        return MagicData.getPlayerMagicData(player).getPlayerCooldowns().isOnCooldown(spell);
    }

    /** Clears every Iron's cooldown of the player. */
    static void clearCooldowns(ServerPlayer player) {
        MagicData.getPlayerMagicData(player).getPlayerCooldowns().clearCooldowns();
    }

    /** Puts this spell on Iron's cooldown for the player, as a spellbook cast would. */
    static void startCooldown(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(new ResourceLocation(spellId));
        // The cooldown is charged under the spellbook cast source, so its length follows the
        // spellbook rules rather than a scroll's.
        MagicHelper.MAGIC_MANAGER.addCooldown(player, spell, CastSource.SPELLBOOK);
    }

    /**
     * Starts recording this player's Iron's spell casts. Returns a token for
     * {@link #stopWatching}; the probe stays registered until it is stopped.
     */
    static Object watchCasts(ServerPlayer player, List<String> sink) {
        // The listener compares the player by identity and appends every matching cast in order,
        // so repeat casts show up as duplicates in the sink.
        Consumer<SpellOnCastEvent> listener = e -> {
            if (e.getEntity() == player) {
                sink.add(e.getSpellId());
            }
        };
        // It runs at lowest priority and does not receive cancelled events, so a cast cancelled by
        // any other listener is never recorded.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SpellOnCastEvent.class, listener);
        // The Consumer itself is the token; stopWatching must get this exact object to unregister
        // it.
        return listener;
    }

    /** Number of magic projectiles within {@code box}. */
    static int magicProjectilesNear(ServerPlayer player, AABB box) {
        // This counts every magic projectile in the box, whoever owns it.
        return player.m_9236_().m_45976_(AbstractMagicProjectile.class, box).size();
    }

    /** True if a magic projectile in {@code box} is still rising with this player as its owner. */
    static boolean anyRisingProjectileOwnedBy(ServerPlayer player, AABB box) {
        // The upward speed must exceed 0.1, so a projectile that has levelled off or drifts up
        // slowly counts as not rising. The owner is compared by identity.
        return magicProjectiles(player, box).stream()
                .anyMatch(p -> p.m_20184_().f_82480_ > 0.1 && p.m_19749_() == player);
    }

    /** The magic projectiles among {@code box}. */
    static List<AbstractMagicProjectile> magicProjectiles(ServerPlayer player, AABB box) {
        return player.m_9236_().m_45976_(AbstractMagicProjectile.class, box);
    }

    /** Whether Iron's still holds this player in the casting state. */
    static boolean casting(ServerPlayer player) {
        return MagicData.getPlayerMagicData(player).isCasting();
    }

    /** The id of the spell Iron's currently holds this player casting. */
    static String castingSpell(ServerPlayer player) {
        return MagicData.getPlayerMagicData(player).getCastingSpellId();
    }

    /** A live Iron's spell's own mana cost at the given level. */
    static int manaCost(String spellId, int level) {
        // An unknown id yields the none sentinel's cost at that level, not an error.
        return SpellRegistry.getSpell(new ResourceLocation(spellId)).getManaCost(level);
    }

    /** Whether this player's book has learned the spell. */
    static boolean learned(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(new ResourceLocation(spellId));
        return spell.isLearned(player);
    }

    /** Adds the spell to this player's learned spells. */
    static void learn(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(new ResourceLocation(spellId));
        MagicData.getPlayerMagicData(player).getSyncedData().learnSpell(spell);
    }

    /** A scroll carrying no spell container. */
    static ItemStack bareScroll() {
        return new ItemStack(ItemRegistry.SCROLL.get());
    }

    /** A scroll with one slot loaded with an Iron's spell. */
    static ItemStack scrollHolding(String spellId, int level) {
        return scrollWith(1, new String[]{spellId}, new int[]{level});
    }

    /** A scroll whose only slot holds the native none-spell. */
    static ItemStack noneScroll() {
        ItemStack scroll = bareScroll();
        // The created container is made mutable to load it, then turned back to immutable before
        // it is set on the scroll.
        ISpellContainerMutable container = ISpellContainer.create(1, false, false).mutableCopy();
        container.addSpellAtIndex(SpellRegistry.none(), 1, 0, false);
        ISpellContainer.set(scroll, container.toImmutable());
        return scroll;
    }

    /** A scroll whose one-slot container holds no spell. */
    static ItemStack emptyContainerScroll() {
        ItemStack scroll = bareScroll();
        ISpellContainer.set(scroll, ISpellContainer.create(1, false, false));
        return scroll;
    }

    /**
     * A scroll with the given number of slots, its spells loaded from slot 0 onward, each at its
     * own explicit level.
     */
    static ItemStack scrollWith(int slots, String[] spells, int[] levels) {
        ItemStack scroll = bareScroll();
        ISpellContainerMutable container = ISpellContainer.create(slots, false, false).mutableCopy();
        // Slots are filled in array order from index 0. levels must be at least as long as spells,
        // or the loop indexes past its end. An unknown id loads the none sentinel.
        for (int i = 0; i < spells.length; i++) {
            container.addSpellAtIndex(SpellRegistry.getSpell(new ResourceLocation(spells[i])), levels[i], i, false);
        }
        ISpellContainer.set(scroll, container.toImmutable());
        return scroll;
    }

    /** A scroll loaded with the Ars-to-Iron's cross-cast proxy through the scroll container path. */
    static ItemStack proxyScroll() {
        ItemStack scroll = bareScroll();
        AbstractSpell proxy = SpellRegistry.getSpell(new ResourceLocation("ars_n_spells", "ars_cross_1"));
        // This goes through Iron's own scroll container builder at level 1 instead of loading a
        // slot by hand, so that construction path is what gets tested.
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(proxy, 1, scroll));
        return scroll;
    }

    /** The maximum Iron's level of a live spell. */
    static int maxLevel(String spellId) {
        return SpellRegistry.getSpell(new ResourceLocation(spellId)).getMaxLevel();
    }

    /**
     * The level Iron's reports in {@code SpellOnCastEvent} for the given spell while
     * {@code action} runs, or -1 if it is not cast.
     */
    static int castLevelOf(ServerPlayer player, String spellId, Runnable action) {
        // A one-element array lets the lambda write the result. It stays -1 if no matching cast
        // fires, and if the spell is cast more than once the last level wins.
        int[] level = {-1};
        Consumer<SpellOnCastEvent> listener = e -> {
            if (e.getEntity() == player && spellId.equals(e.getSpellId())) {
                level[0] = e.getSpellLevel();
            }
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SpellOnCastEvent.class, listener);
        // The finally block unregisters the listener even when the action throws, so no listener
        // is left on the bus to record casts in later tests.
        try {
            action.run();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        return level[0];
    }

    /**
     * Funds the player's Iron's casting pool: a modifier on the max-mana attribute, added once,
     * then a fill to {@code amount}.
     */
    static void fundIronsPool(ServerPlayer player, float amount) {
        AttributeInstance attribute = player.m_21051_(AttributeRegistry.MAX_MANA.get());
        // The fixed id lets later calls find the existing modifier and not stack a second one.
        // Only the first call's amount raises max mana, while every call refills to its own
        // amount.
        UUID id = UUID.fromString("0a000000-0000-0000-0000-0000000067eb");
        if (attribute != null && attribute.m_22111_(id) == null) {
            attribute.m_22118_(new AttributeModifier(id, "ANS glyph test mana", amount,
                    AttributeModifier.Operation.ADDITION));
        }
        // The refill runs even when the attribute is missing, and comes after the modifier so the
        // raised maximum is already in place.
        MagicData.getPlayerMagicData(player).setMana(amount);
    }

    /** Interrupts the player's held Iron's cast on the server side. */
    static void cancelNativeCast(ServerPlayer player) {
        Utils.serverSideCancelCast(player);
    }

    /** Iron's summons in {@code box} that belong to this player. */
    static int summonsOwnedBy(ServerPlayer owner, AABB box) {
        // The owner may have no summon set; then the null check leaves the count at 0.
        Set<UUID> owned = SummonManager.getSummons(owner);
        int count = 0;
        // Entities are first narrowed to Iron's summons, then counted only if their UUID is in the
        // owner's set.
        for (Entity entity : owner.m_9236_().m_6249_(null, box, e -> e instanceof IMagicSummon)) {
            if (owned != null && owned.contains(entity.m_20148_())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts recording the targets of this player's Iron's spell teleports. Returns a token for
     * {@link #stopWatching}.
     */
    static Object watchTeleports(ServerPlayer player, Vec3[] sink) {
        // Only the last teleport target is kept. If no teleport fires, sink[0] keeps whatever the
        // caller put there.
        Consumer<SpellTeleportEvent> listener = e -> {
            if (e.getEntity() == player) {
                sink[0] = e.getTarget();
            }
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SpellTeleportEvent.class, listener);
        return listener;
    }

    /** Unregisters a listener returned by one of the watch methods. */
    static void stopWatching(Object listener) {
        MinecraftForge.EVENT_BUS.unregister(listener);
    }

    /**
     * Every registered Iron's spell, keyed by id with its max level, excluding the none sentinel
     * and the cross-cast proxy.
     */
    static Map<ResourceLocation, Integer> playerSpells() {
        // A TreeMap orders the spells by id, so tests that walk this map always see the same
        // order.
        Map<ResourceLocation, Integer> spells = new TreeMap<>();
        for (AbstractSpell spell : SpellRegistry.REGISTRY.get().getValues()) {
            // The none sentinel is excluded by identity, the proxy by type. Neither is a spell a
            // player casts directly.
            if (spell != SpellRegistry.none() && !(spell instanceof ArsCrossProxySpell)) {
                spells.put(spell.getSpellResource(), spell.getMaxLevel());
            }
        }
        return spells;
    }
}
