/*
 * Gives the gametests direct access to Iron's Spellbooks runtime state: per-player magic data
 * (mana, cooldowns, recasts, casting spell), spell containers built onto scrolls and books, and
 * event-bus probes. Watchers register on the NeoForge bus and return either the listener itself as
 * a token for stopWatching or a Runnable that unregisters it. The scoped helpers castLevelOf and
 * onCastEvents unregister in finally. Native casts go through initiate, which starts the slot's
 * spell under the spellbook cast source, and tickUntilCastEnds then drives the magic manager until
 * the player stops casting. Teleport recording is the one piece of static state shared across
 * tests.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.spell.irons.ArsCrossProxySpell;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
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
import io.redspace.ironsspellbooks.config.ServerConfigs;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.SummonedZombie;
import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Probes of the Iron's Spellbooks runtime used by the gametests, and the native ways of casting
 * that they drive: the spell wheel, the hotkey, an equipped spellbook and a staff.
 *
 * <p>{@link #onNativeCooldown} reads a spell's Iron's cooldown; {@link #castingSpell} and
 * {@link #watchCasts} expose which spell Iron's is casting.</p>
 */
final class IronsProxyCastDriver {

    private IronsProxyCastDriver() {
    }

    /** Whether the entity currently has Iron's slowed effect. */
    static boolean slowed(LivingEntity entity) {
        // hasEffect takes a holder, so the registered slowed effect is wrapped from the built-in
        // effect registry before the check.
        return entity.hasEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(MobEffectRegistry.SLOWED.get()));
    }

    /** True while this spell is on Iron's cooldown for the player. */
    static boolean onNativeCooldown(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(ResourceLocation.parse(spellId));
        // An unregistered id does not fail here; Iron's answers its none sentinel, so the cooldown
        // of that sentinel is what gets read.
        return MagicData.getPlayerMagicData(player).getPlayerCooldowns().isOnCooldown(spell);
    }

    /** Clears every Iron's cooldown of the player. */
    static void clearCooldowns(ServerPlayer player) {
        // This wipes the cooldowns of every spell, not only one, so a later check of a single
        // spell starts from a clean state.
        MagicData.getPlayerMagicData(player).getPlayerCooldowns().clearCooldowns();
    }

    /** Puts this spell on Iron's cooldown for the player, as a spellbook cast would. */
    static void startCooldown(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(ResourceLocation.parse(spellId));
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
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SpellOnCastEvent.class, listener);
        // The Consumer itself is the token; stopWatching must get this exact object to unregister
        // it.
        return listener;
    }

    /** Number of magic projectiles within {@code box}. */
    static int magicProjectilesNear(ServerPlayer player, AABB box) {
        // This counts every magic projectile in the box, whoever owns it.
        return player.level().getEntitiesOfClass(AbstractMagicProjectile.class, box).size();
    }

    /** True if a magic projectile in {@code box} is still rising with this player as its owner. */
    static boolean anyRisingProjectileOwnedBy(ServerPlayer player, AABB box) {
        // The upward speed must exceed 0.1, so a projectile that has levelled off or drifts up
        // slowly counts as not rising. The owner is compared by identity.
        return magicProjectiles(player, box).stream()
                .anyMatch(p -> p.getDeltaMovement().y > 0.1 && p.getOwner() == player);
    }

    /** The magic projectiles among {@code box}. */
    static List<AbstractMagicProjectile> magicProjectiles(ServerPlayer player, AABB box) {
        // Unlike anyRisingProjectileOwnedBy, no owner filter applies here; the list is whatever
        // the level reports in the box.
        return player.level().getEntitiesOfClass(AbstractMagicProjectile.class, box);
    }

    /** Whether Iron's still holds this player in the casting state. */
    static boolean casting(ServerPlayer player) {
        // The player's magic data reflects casts started through initiate and ended by
        // tickUntilCastEnds.
        return MagicData.getPlayerMagicData(player).isCasting();
    }

    /** The id of the spell Iron's currently holds this player casting. */
    static String castingSpell(ServerPlayer player) {
        return MagicData.getPlayerMagicData(player).getCastingSpellId();
    }

    /** A live Iron's spell's own mana cost at the given level. */
    static int manaCost(String spellId, int level) {
        // An unknown id yields the none sentinel's cost at that level, not an error.
        return SpellRegistry.getSpell(ResourceLocation.parse(spellId)).getManaCost(level);
    }

    /** Whether this player's book has learned the spell. */
    static boolean learned(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(ResourceLocation.parse(spellId));
        return spell.isLearned(player);
    }

    /** Adds the spell to this player's learned spells. */
    static void learnSpell(ServerPlayer player, String spellId) {
        AbstractSpell spell = SpellRegistry.getSpell(ResourceLocation.parse(spellId));
        // An unknown id parses to the none sentinel, which is then what gets learned.
        MagicData.getPlayerMagicData(player).getSyncedData().learnSpell(spell);
    }

    /** A scroll carrying no spell container. */
    static ItemStack blankIronsScroll() {
        // No spell container is set, so container lookups on this stack find none;
        // emptyContainerScroll differs by setting an empty one.
        return new ItemStack(ItemRegistry.SCROLL.get());
    }

    /** A scroll with one slot loaded with an Iron's spell. */
    static ItemStack rawScroll(String spellId, int level) {
        // The level is passed through as given, with no clamp to the spell's range here.
        return scrollWith(1, new String[]{spellId}, new int[]{level});
    }

    /** A scroll whose only slot holds the native none-spell. */
    static ItemStack noneScroll() {
        ItemStack scroll = blankIronsScroll();
        // The created container is made mutable to load it, then turned back to immutable before
        // it is set on the scroll.
        ISpellContainerMutable container = ISpellContainer.create(1, false, false).mutableCopy();
        // Slot 0 holds the none sentinel at level 1, unlike emptyContainerScroll, whose slot stays
        // empty.
        container.addSpellAtIndex(SpellRegistry.none(), 1, 0, false);
        ISpellContainer.set(scroll, container.toImmutable());
        return scroll;
    }

    /** A scroll whose one-slot container holds no spell. */
    static ItemStack emptyContainerScroll() {
        ItemStack scroll = blankIronsScroll();
        // The container exists but holds nothing, the middle case between blankIronsScroll and
        // noneScroll.
        ISpellContainer.set(scroll, ISpellContainer.create(1, false, false));
        return scroll;
    }

    /**
     * A scroll with the given number of slots, its spells loaded from slot 0 onward, each at its
     * own explicit level.
     */
    static ItemStack scrollWith(int slots, String[] spells, int[] levels) {
        ItemStack scroll = blankIronsScroll();
        // Slots beyond spells.length stay empty, so scrollWith(3, {a}, {1}) leaves slots 1 and 2
        // free.
        ISpellContainerMutable container = ISpellContainer.create(slots, false, false).mutableCopy();
        // Slots are filled in array order from index 0. levels must be at least as long as spells,
        // or the loop indexes past its end. An unknown id loads the none sentinel.
        for (int i = 0; i < spells.length; i++) {
            container.addSpellAtIndex(SpellRegistry.getSpell(ResourceLocation.parse(spells[i])), levels[i], i, false);
        }
        ISpellContainer.set(scroll, container.toImmutable());
        return scroll;
    }

    /** A scroll loaded with the Ars-to-Iron's cross-cast proxy through the scroll container path. */
    static ItemStack makeProxyScroll(int poolId) {
        ItemStack scroll = blankIronsScroll();
        // With poolId 7 the id is ars_n_spells:ars_cross_7, the same form proxySlotIndex looks for
        // in a book.
        AbstractSpell proxy = SpellRegistry.getSpell(ResourceLocation.fromNamespaceAndPath("ars_n_spells", "ars_cross_" + poolId));
        // This goes through Iron's own scroll container builder at level 1 instead of loading a
        // slot by hand, so that construction path is what gets tested.
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(proxy, 1, scroll));
        return scroll;
    }

    /** The maximum Iron's level of a live spell. */
    static int maxLevel(String spellId) {
        // As with manaCost, an unregistered id reads the none sentinel's max level, not an error.
        return SpellRegistry.getSpell(ResourceLocation.parse(spellId)).getMaxLevel();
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
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SpellOnCastEvent.class, listener);
        // The finally block unregisters the listener even when the action throws, so no listener
        // is left on the bus to record casts in later tests.
        try {
            action.run();
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
        return level[0];
    }

    /**
     * Funds the player's Iron's casting pool: a modifier on the max-mana attribute, added once,
     * then a fill to {@code amount}.
     */
    static void fundIronsPool(ServerPlayer player, float amount) {
        AttributeInstance attribute = player.getAttribute(AttributeRegistry.MAX_MANA);
        // The fixed id lets later calls find the existing modifier and not stack a second one.
        // Only the first call's amount raises max mana, while every call refills to its own
        // amount.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ars_n_spells", "glyph_test_mana");
        if (attribute != null && attribute.getModifier(id) == null) {
            attribute.addPermanentModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_VALUE));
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
        for (Entity entity : owner.level().getEntities((Entity) null, box, e -> e instanceof IMagicSummon)) {
            if (owned != null && owned.contains(entity.getUUID())) {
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
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SpellTeleportEvent.class, listener);
        return listener;
    }

    /** Unregisters a listener returned by one of the watch methods. */
    static void stopWatching(Object listener) {
        // The token is whatever watchCasts or watchTeleports returned; passing any other object
        // unregisters none of their listeners.
        NeoForge.EVENT_BUS.unregister(listener);
    }

    /**
     * Every registered Iron's spell, keyed by id with its max level, excluding the none sentinel
     * and the cross-cast proxy.
     */
    static Map<ResourceLocation, Integer> playerSpells() {
        // A TreeMap orders the spells by id, so tests that walk this map always see the same
        // order.
        Map<ResourceLocation, Integer> spells = new TreeMap<>();
        for (AbstractSpell spell : SpellRegistry.REGISTRY) {
            // The none sentinel is excluded by identity, the proxy by type. Neither is a spell a
            // player casts directly.
            if (spell != SpellRegistry.none() && !(spell instanceof ArsCrossProxySpell)) {
                spells.put(spell.getSpellResource(), spell.getMaxLevel());
            }
        }
        return spells;
    }

    // --- The native casts and state the 002 game tests drive. ---

    private static final Map<UUID, Vec3> TELEPORTS = new ConcurrentHashMap<>();
    /**
     * Guards recordTeleports so repeated calls add no second listener. The flag is never cleared
     * and the lambda is not kept, so that listener stays registered.
     */
    private static volatile boolean recordingTeleports;

    /** Whether Iron's holds this player casting exactly this spell. */
    static boolean castingSpell(ServerPlayer player, String spellId) {
        // Both must hold: a player casting some other spell, or one not casting at all, answers
        // false.
        return casting(player) && spellId.equals(castingSpell(player));
    }

    static int remainingRecasts(ServerPlayer player, String spellId) {
        // The id goes to the recast store as given, with no ResourceLocation parse, unlike the
        // helpers above.
        return MagicData.getPlayerMagicData(player).getPlayerRecasts().getRemainingRecastsForSpell(spellId);
    }

    static double ironsMana(ServerPlayer player) {
        return MagicData.getPlayerMagicData(player).getMana();
    }

    static void setIronsMana(ServerPlayer player, float mana) {
        // Sets current mana only and leaves the maximum untouched, unlike fundIronsPool, which
        // also adds a max-mana modifier.
        MagicData.getPlayerMagicData(player).setMana(mana);
    }

    /** Sets the base of the player's Iron's maximum mana. */
    static void setMaxIronsMana(ServerPlayer player, double max) {
        AttributeInstance attribute = player.getAttribute(AttributeRegistry.MAX_MANA);
        // A player without the attribute is left as it was.
        if (attribute != null) {
            // Only the base changes; a glyph_test_mana modifier from fundIronsPool still adds on
            // top, so a base of 100 with a 500 modifier gives 600.
            attribute.setBaseValue(max);
        }
    }

    static void resetCastingState(ServerPlayer player) {
        // Clears the casting state directly in the magic data, without the cancel helper that
        // cancelNativeCast calls.
        MagicData.getPlayerMagicData(player).resetCastingState();
    }

    /** A scroll with two spells, Firebolt and Heal, each at level 1. */
    static ItemStack twoSpellScroll() {
        // Slot 0 holds Firebolt and slot 1 Heal, the order in which scrollWith loads them.
        return scrollWith(2, new String[]{"irons_spellbooks:firebolt", "irons_spellbooks:heal"}, new int[]{1, 1});
    }

    /** A netherite spell book whose first slot holds the spell at its minimum level. */
    static ItemStack nativeBook(String spellId) {
        ItemStack book = new ItemStack(ItemRegistry.NETHERITE_SPELL_BOOK.get());
        AbstractSpell spell = SpellRegistry.getSpell(ResourceLocation.parse(spellId));
        // A twelve-slot container is built fresh and set whole, so it replaces whatever container
        // the stack held.
        ISpellContainerMutable container = ISpellContainer.create(12, true, true).mutableCopy();
        // The level is the spell's own minimum rather than a fixed 1.
        container.addSpellAtIndex(spell, spell.getMinLevel(), 0, false);
        ISpellContainer.set(book, container.toImmutable());
        return book;
    }

    /** Puts a native Firebolt in the book's first free slot; false when the book has none. */
    static boolean addNativeSpellToBook(ItemStack book) {
        // getOrCreate gives the book a container when it has none; a mutable copy is then edited
        // and set back. A full book returns false before anything is written.
        ISpellContainerMutable container = ISpellContainer.getOrCreate(book).mutableCopy();
        int free = container.getNextAvailableIndex();
        if (free < 0) {
            return false;
        }
        container.addSpellAtIndex(SpellRegistry.getSpell(ResourceLocation.parse("irons_spellbooks:firebolt")),
                1, free, false);
        ISpellContainer.set(book, container.toImmutable());
        return true;
    }

    /** The slot of the book that holds the cross-cast proxy of this pool, or -1. */
    static int proxySlotIndex(ItemStack book, int poolId) {
        // Matching is by the spell's string id across the active spells, and the first slot found
        // wins. An empty book, or one without this pool's proxy, gives -1.
        String proxy = "ars_n_spells:ars_cross_" + poolId;
        for (var slot : ISpellContainer.get(book).getActiveSpells()) {
            if (proxy.equals(slot.getSpell().getSpellId())) {
                return slot.index();
            }
        }
        return -1;
    }

    /**
     * Selects the book's slot in Iron's spell wheel with the book in the main hand, and starts
     * its cast as Iron's does on the cast key. True when the cast began.
     */
    static boolean initiateViaSpellSelection(ServerPlayer player, ItemStack book, int slot) {
        // The book replaces whatever the main hand held, and the cast is started with the mainhand
        // equipment slot name.
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        return initiate(player, book, slot, "mainhand");
    }

    /** Iron's quick-cast hotkey for the slot of the book, which is equipped as the spellbook. */
    static boolean hotkeyCast(ServerPlayer player, ItemStack book, int slot) {
        // Here the book is set as the player's spellbook rather than held, and the cast names the
        // spellbook slot.
        equipSpellbook(player, book);
        return initiate(player, book, slot, "spellbook");
    }

    /** A cast from the equipped spellbook's slot, ticked until it ends. */
    static void castViaEquippedSpellbook(ServerPlayer player, ItemStack book, int slot) {
        // Ticking follows only a successful start; a failed start returns with no ticks.
        if (hotkeyCast(player, book, slot)) {
            tickUntilCastEnds(player);
        }
    }

    /** Right-clicking a staff casts the equipped book's slot; ticked until it ends. */
    static boolean castViaStaffRightClick(ServerPlayer player, ItemStack book, int slot, ItemStack staff) {
        equipSpellbook(player, book);
        player.setItemInHand(InteractionHand.MAIN_HAND, staff);
        // Ticking runs even when the start failed, and the loop in tickUntilCastEnds exits at once
        // if the player is not casting, so the returned flag is what tells the two cases apart.
        boolean started = initiate(player, book, slot, "spellbook");
        tickUntilCastEnds(player);
        return started;
    }

    static ItemStack staff() {
        // A staff item from Iron's registry, used as the main-hand item in castViaStaffRightClick.
        return new ItemStack(ItemRegistry.GRAYBEARD_STAFF.get());
    }

    /** Puts the book in the player's spellbook slot; an empty stack takes it off. */
    static void equipSpellbook(ServerPlayer player, ItemStack book) {
        // Both hotkeyCast and castViaStaffRightClick call this before initiate, so the book is in
        // place when the cast starts.
        Utils.setPlayerSpellbookStack(player, book);
    }

    private static boolean initiate(ServerPlayer player, ItemStack book, int slot, String equipmentSlot) {
        // The slot is looked up among the active spells by index, so an empty or out-of-range slot
        // finds nothing and returns false. The spell casts at the level stored in the slot, under
        // the spellbook cast source whatever equipmentSlot says.
        for (var held : ISpellContainer.get(book).getActiveSpells()) {
            if (held.index() == slot) {
                return held.getSpell().attemptInitiateCast(book, held.getLevel(), player.level(), player,
                        CastSource.SPELLBOOK, true, equipmentSlot);
            }
        }
        return false;
    }

    /** Runs Iron's server ticks until the player's cast, if any, has ended. */
    static void tickUntilCastEnds(ServerPlayer player) {
        // A long cast lasts seconds; the bound keeps a cast that never ends from hanging the test.
        for (int tick = 0; tick < 1200 && casting(player); tick++) {
            // Each tick advances the magic manager for the whole server, not only this player, so
            // other players' casts progress too.
            MagicHelper.MAGIC_MANAGER.tick(player.server);
        }
    }

    /** The spells of the player's Iron's casts while the action runs. */
    static List<String> onCastEvents(ServerPlayer player, Runnable action) {
        // Follows the same pattern as castLevelOf: the watch stops in finally, so an action that
        // throws leaves no listener behind. Every matching cast is listed, duplicates included.
        List<String> casts = new ArrayList<>();
        Object watch = watchCasts(player, casts);
        try {
            action.run();
        } finally {
            stopWatching(watch);
        }
        return casts;
    }

    /** Cancels this player's Iron's pre-cast event of the spell until the returned action runs. */
    static Runnable vetoPreCast(ServerPlayer player, String spellId) {
        // At highest priority the cancel lands before normal and lowest listeners run. The veto
        // stays registered until the returned Runnable runs, so callers must run it.
        Consumer<SpellPreCastEvent> veto = e -> {
            if (e.getEntity() == player && spellId.equals(e.getSpellId())) {
                e.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, SpellPreCastEvent.class, veto);
        return () -> NeoForge.EVENT_BUS.unregister(veto);
    }

    /** Halves the mana cost Iron's cast event settles on for the spell, until the returned action runs. */
    static Runnable halveManaCostOf(String spellId) {
        // No player filter applies, so every caster's cast of this spell is halved. Integer
        // division rounds down, so 25 becomes 12, and registering twice halves twice, 40 to 10. At
        // normal priority it runs before the lowest-priority watchers.
        Consumer<SpellOnCastEvent> halve = e -> {
            if (spellId.equals(e.getSpellId())) {
                e.setManaCost(e.getManaCost() / 2);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SpellOnCastEvent.class, halve);
        return () -> NeoForge.EVENT_BUS.unregister(halve);
    }

    static boolean creativeManaCost() {
        return ServerConfigs.CREATIVE_MANA_COST.get();
    }

    static void setCreativeManaCost(boolean charged) {
        // The change goes through TestConfig, not the config value directly; creativeManaCost
        // reads the value back.
        TestConfig.set(ServerConfigs.CREATIVE_MANA_COST, charged);
    }

    /** An Iron's summon of the player's, standing at the position. */
    static Entity ownedSummon(ServerPlayer player, Vec3 at) {
        // The zombie is created with the player as its owner before it is placed and spawned.
        SummonedZombie summon = new SummonedZombie(player.level(), player, false);
        summon.moveTo(at);
        player.level().addFreshEntity(summon);
        // The summon is returned as a plain Entity, which is enough for callers that need its UUID
        // and position.
        return summon;
    }

    /** From now on, the target of every Iron's teleport is kept by the teleported entity. */
    static void recordTeleports() {
        // Later calls find the flag set and return, so one listener and the TELEPORTS map serve
        // every test that follows.
        if (!recordingTeleports) {
            recordingTeleports = true;
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SpellTeleportEvent.class,
                    e -> TELEPORTS.put(e.getEntity().getUUID(), e.getTarget()));
        }
    }

    static void forgetTeleport(UUID entity) {
        // Clearing an entity's entry before acting keeps a target from an earlier teleport from
        // passing for a new one.
        TELEPORTS.remove(entity);
    }

    /** The last recorded teleport target of the entity, or null. */
    static Vec3 lastTeleport(UUID entity) {
        // Null when the entity has not teleported since its entry was cleared, or when
        // recordTeleports was never called.
        return TELEPORTS.get(entity);
    }
}
