/*
 * Block entity for a press that turns a scroll, a blank plate and catalyst items into one glyph
 * item in the output slot. inscribe checks the current inputs through GlyphPressPlan and starts a
 * job, which locks the three input slots. Each server tick then waits for Source, pulling it from
 * nearby providers into the free buffer. The job's cost is moved into a reservation, and the tick
 * counts progress up to the job's tick count. complete re-plans and compares the input fingerprint
 * before it consumes the inputs, and any mismatch cancels the job and refunds the reservation.
 * Every state change bumps a revision counter, and a saved job is restored with its phase,
 * progress and reservation, or ended and refunded if it cannot be read.
 */
package com.selradex.arsnspells.block;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.api.source.ISourceTile;
import com.hollingsworth.arsnouveau.api.util.SourceUtil;
import com.hollingsworth.arsnouveau.common.block.tile.CreativeSourceJarTile;
import com.hollingsworth.arsnouveau.common.entity.EntityFollowProjectile;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.glyph.recipe.ScrollReading;
import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.network.LoomInventoryRevision;
import com.selradex.arsnspells.registry.ModBlockEntities;
import com.selradex.arsnspells.registry.ModItemsRegistry;
import com.selradex.arsnspells.registry.ModSounds;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlyphPressBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Slot indices into the four-slot handler; only SLOT_OUTPUT stays open to players and
     * automation while a job runs.
     */
    public static final int SLOT_SCROLL = 0;
    public static final int SLOT_PLATE = 1;
    public static final int SLOT_CATALYST = 2;
    public static final int SLOT_OUTPUT = 3;
    public static final int SLOT_COUNT = 4;
    public static final int SCHEMA = 1;

    /**
     * State is a coarse status derived on demand by state(); Phase is the job's stored step and
     * drives tickServer.
     */
    public enum State { IDLE, READY, PROCESSING, OUTPUT_READY }
    public enum Phase { NONE, WAITING_SOURCE, RUNNING, OUTPUT_BLOCKED }

    private static final Logger LOGGER = LoggerFactory.getLogger("ArsNSpells/GlyphPress");
    /**
     * Caches item tag keys by their string id so repeated catalyst checks do not rebuild them.
     */
    private static final Map<String, TagKey<Item>> TAGS = new ConcurrentHashMap<>();
    /**
     * Counters that count Source scans and plan computations across all presses.
     */
    public static final AtomicLong SOURCE_SCANS = new AtomicLong();
    public static final AtomicLong PLANS = new AtomicLong();

    /**
     * Backing inventory; every accessor consults locked(slot), so inputs cannot be inserted,
     * extracted or overwritten while a job holds them.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // A locked slot rejects everything, even an item that would otherwise fit.
            if (locked(slot)) return false;
            return switch (slot) {
                case SLOT_SCROLL -> IronGlyphBridges.get().isScrollItem(stack);
                case SLOT_PLATE -> isPlate(stack);
                case SLOT_CATALYST -> isCatalyst(stack);
                default -> false;
            };
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return locked(slot) ? stack : super.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return locked(slot) ? ItemStack.EMPTY : super.extractItem(slot, amount, simulate);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            // Locked input slots ignore direct writes, so no inventory
            // mutation API can bypass the job lock.
            if (locked(slot)) return;
            super.setStackInSlot(slot, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Any content change bumps the revision through changed(), so menus and the
            // fingerprint check see the new contents.
            changed();
        }
    };
    /**
     * Holds the free Source; the job's reservation is kept apart in reserved and is not part of
     * this buffer.
     */
    private final GlyphPressSourceBuffer source = new GlyphPressSourceBuffer(this);
    @Nullable private GlyphPressJob job;
    private Phase phase = Phase.NONE;
    private int progress;
    private int reserved;
    /**
     * Set only for the duration of complete(), so its own writes to the locked input slots go
     * through.
     */
    private boolean completing;
    private int revision;
    /**
     * Translation key of the reason the last job ended; empty when none ended or the last one
     * finished normally.
     */
    private String lastEnd = "";
    private int color = 0x9B6BD6;

    /** Upper bound on the free Source restored from saved data. */
    static final int MAX_HELD_SOURCE = 200_000;

    public GlyphPressBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GLYPH_PRESS.get(), pos, state);
    }

    public ItemStackHandler getItems() { return items; }
    /**
     * True for the scroll, plate and catalyst slots while a job exists, except during completion;
     * the output slot is never locked.
     */
    public boolean locked(int slot) {
        return job != null && !completing && slot != SLOT_OUTPUT;
    }

    public static boolean isPlate(ItemStack stack) {
        var plate = ModItemsRegistry.blankGlyphPlate();
        // False whenever the blank plate item is unregistered or unbound, so no stack counts as a
        // plate then.
        return plate != null && plate.isBound() && stack.is(plate.get());
    }

    public static boolean isCatalyst(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // A stack is a catalyst if it belongs to any tag listed by the current behavior snapshot.
        for (String tag : GlyphBehavior.current().catalystTags()) if (inTag(stack, tag)) return true;
        return false;
    }

    static boolean inTag(ItemStack stack, String tagId) {
        ResourceLocation id = ResourceLocation.tryParse(tagId);
        // An unparsable tag id matches nothing instead of throwing.
        if (id == null) return false;
        return stack.is(TAGS.computeIfAbsent(tagId, k -> TagKey.create(Registries.ITEM, id)));
    }

    /** Side-restricted view over the press inventory for automation. */
    public IItemHandler automation(@Nullable Direction side) {
        // The top face accepts only scrolls, the horizontal faces only plates and catalysts, and
        // the bottom face inserts nothing. Extraction is limited to the output slot from below. A
        // null side is allowed every slot, though still subject to the lock and item checks.
        return new IItemHandler() {
            @Override public int getSlots() { return SLOT_COUNT; }
            @Override public ItemStack getStackInSlot(int slot) { return items.getStackInSlot(slot); }
            @Override public int getSlotLimit(int slot) { return items.getSlotLimit(slot); }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                boolean face = side == null || (side == Direction.UP && slot == SLOT_SCROLL)
                        || (side != Direction.UP && side != Direction.DOWN && (slot == SLOT_PLATE || slot == SLOT_CATALYST));
                return face && items.isItemValid(slot, stack);
            }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Insertion goes through this view's own side check before the lock-aware handler.
                return isItemValid(slot, stack) ? items.insertItem(slot, stack, simulate) : stack;
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return slot == SLOT_OUTPUT && (side == null || side == Direction.DOWN)
                        ? items.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
            }
        };
    }

    public ISourceCap source() { return source; }
    public int sourceCapacity() {
        // Falls back to 4000 when the config cannot be read yet.
        try { return AnsConfig.GLYPH_PRESS_SOURCE_CAPACITY.get(); }
        catch (IllegalStateException notLoaded) { return 4000; }
    }
    public int freeSource() { return source.free(); }
    public int reservedSource() { return reserved; }
    /**
     * Called by the Source buffer so that Source changes also bump the revision.
     */
    void sourceChanged() { changed(); }

    public GlyphPressPlan.Plan plan(@Nullable ServerPlayer player) {
        PLANS.incrementAndGet();
        // The plan is rebuilt from the live slots on each call; nothing is cached.
        ScrollReading reading = IronGlyphBridges.get().readScroll(items.getStackInSlot(SLOT_SCROLL));
        // learned is null when there is no player or the scroll names no spell, so player-less
        // callers such as state() and complete() pass no learned result.
        Boolean learned = player == null || reading.spellId() == null ? null
                : IronGlyphBridges.get().hasLearned(player, reading.spellId());
        var catalyst = items.getStackInSlot(SLOT_CATALYST);
        var output = items.getStackInSlot(SLOT_OUTPUT);
        GlyphPressPlan.Inputs inputs = new GlyphPressPlan.Inputs(reading, isPlate(items.getStackInSlot(SLOT_PLATE)),
                catalyst.getCount(), tag -> inTag(catalyst, tag),
                output.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(output.getItem()),
                output.getCount(), output.isEmpty() ? 64 : Math.min(output.getMaxStackSize(), items.getSlotLimit(SLOT_OUTPUT)),
                learned, sourceCapacity());
        return GlyphPressPlan.plan(inputs, ImportedGlyphCatalog.get(), GlyphBehavior.current());
    }

    public State state() {
        if (job != null) return State.PROCESSING;
        // With no job: READY if a plan would succeed now, else OUTPUT_READY if the output holds
        // items, else IDLE.
        return plan(null).ok() ? State.READY : (items.getStackInSlot(SLOT_OUTPUT).isEmpty() ? State.IDLE : State.OUTPUT_READY);
    }

    /** Server-authoritative start of a job from the current inputs. */
    public GlyphPressPlan.Reason inscribe(ServerPlayer player) {
        // Only one job at a time; a second request returns BUSY without touching state.
        if (job != null) return GlyphPressPlan.Reason.BUSY;
        GlyphPressPlan.Plan plan = plan(player);
        if (!plan.ok()) return plan.reason();
        VariantBehavior behavior = plan.behavior();
        // The job captures its terms, a fingerprint of the inputs and the behavior digest at
        // start, and complete() compares against these.
        job = new GlyphPressJob(UUID.randomUUID(), player.getUUID(), plan.key(), behavior.tier(),
                behavior.pressGems(), behavior.pressSource(), behavior.pressTicks(), behavior.catalyst(),
                inputFingerprint(), GlyphBehavior.current().digest());
        phase = Phase.WAITING_SOURCE;
        progress = 0;
        reserved = 0;
        lastEnd = "";
        color = IronGlyphBridges.get().schoolColor(plan.key().ironSpellId());
        // Reserves at once if the free buffer already covers the cost, so the job may enter
        // RUNNING in this same call.
        tryReserve();
        setWorking(true);
        sound(ModSounds.GLYPH_PRESS_ENGRAVE.get(), 0.7f);
        changed();
        return GlyphPressPlan.Reason.OK;
    }

    public void cancel(String reasonKey) {
        if (job == null) return;
        LOGGER.info("[GlyphPress] job {} at {} cancelled ({}); inputs unlocked, {} Source returned",
                job.operation(), worldPosition.toShortString(), reasonKey, reserved);
        // The reservation was taken from the free counter, so the refund is
        // added back to it.
        source.setFree(source.free() + reserved);
        reserved = 0;
        job = null;
        phase = Phase.NONE;
        progress = 0;
        // Clearing job unlocks the inputs; the reason key is kept for display.
        lastEnd = reasonKey;
        setWorking(false);
        changed();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GlyphPressBlockEntity press) {
        press.tickServer();
    }

    private void tickServer() {
        if (job == null || level == null) return;
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        // Checked every tick, so turning the press off cancels a running job on the next tick.
        if (!snapshot.settings().pressEnabled()) {
            cancel(GlyphPressPlan.Reason.PRESS_DISABLED.translationKey());
            return;
        }
        switch (phase) {
            case NONE -> phase = Phase.WAITING_SOURCE;
            case WAITING_SOURCE -> {
                // Source is fetched only on game ticks divisible by the scan interval; e.g. an
                // interval of 20 scans once every 20 ticks until the reservation succeeds.
                if (!tryReserve() && level.getGameTime() % scanInterval() == 0L) {
                    // Only the shortfall is requested; pullSource also caps it
                    // at the remaining capacity.
                    pullSource(job.source() - source.free());
                    tryReserve();
                }
            }
            case RUNNING -> {
                // Uses setChanged rather than changed(), so per-tick progress does not bump the
                // revision; a sound plays every 40 ticks.
                if (progress < job.ticks()) { progress++; setChanged(); if (progress % 40 == 0) sound(ModSounds.GLYPH_PRESS_ENGRAVE.get(), 0.45f); }
                // A job whose tick count is 0 completes on its first RUNNING tick.
                if (progress >= job.ticks()) complete();
            }
            case OUTPUT_BLOCKED -> {
                // A blocked output is retried every 10 game ticks until there is room or the terms
                // change.
                if (level.getGameTime() % 10L == 0L) complete();
            }
        }
    }

    private boolean tryReserve() {
        // Succeeds only in WAITING_SOURCE with enough free Source; otherwise it changes nothing.
        if (job == null || phase != Phase.WAITING_SOURCE || source.free() < job.source()) return false;
        // Move the job's Source cost from the free buffer into the reservation.
        source.setFree(source.free() - job.source());
        reserved = job.source();
        phase = Phase.RUNNING;
        changed();
        return true;
    }

    private void pullSource(int needed) {
        if (!(level instanceof ServerLevel server) || needed <= 0) return;
        // Room left once both the free buffer and any reservation are counted.
        int room = sourceCapacity() - source.free() - reserved;
        int want = Math.min(needed, room);
        if (want <= 0) return;
        int got = 0;
        SOURCE_SCANS.incrementAndGet();
        for (var provider : SourceUtil.canTakeSource(worldPosition, level, scanRadius())) {
            if (got >= want) break;
            ISourceTile tile = provider.getSource();
            // A creative jar supplies the whole remaining amount; other providers give at most
            // what they hold.
            int available = tile instanceof CreativeSourceJarTile ? want - got : Math.min(want - got, tile.getSource());
            if (available <= 0) continue;
            // Each provider that gives Source also spawns a particle projectile travelling from it
            // to the press.
            tile.removeSource(available);
            got += available;
            EntityFollowProjectile.spawn(server, provider.getCurrentPos(), worldPosition);
        }
        if (got > 0) source.setFree(source.free() + got);
    }

    private void complete() {
        GlyphPressJob running = job;
        if (running == null) return;
        // Returns with no change while the other mod's config is pending; RUNNING calls again on
        // the next tick since progress stays at the job's tick count.
        if (GlyphBehavior.current().ironsConfigPending()) return;
        GlyphPressPlan.Plan now = plan(null);
        // The current plan must name the same glyph with identical tier, gem count, Source cost,
        // ticks and catalyst; any other difference counts as changed terms.
        boolean sameTerms = now.key() != null && now.key().equals(running.key())
                && now.behavior() != null && now.behavior().available()
                && now.behavior().tier() == running.tier()
                && now.behavior().pressGems() == running.gems()
                && now.behavior().pressSource() == running.source()
                && now.behavior().pressTicks() == running.ticks()
                && now.behavior().catalyst().equals(running.catalyst());
        // A full output with unchanged terms only pauses the job; the reservation stays held.
        if (now.reason() == GlyphPressPlan.Reason.OUTPUT_FULL && sameTerms) {
            if (phase != Phase.OUTPUT_BLOCKED) {
                phase = Phase.OUTPUT_BLOCKED;
                changed();
            }
            return;
        }
        if (!now.ok() || !sameTerms) {
            // The current plan no longer matches the job's terms; cancel and
            // refund the reservation.
            cancel(now.ok() ? "ars_n_spells.glyph_press.cancel.changed" : now.reason().translationKey());
            return;
        }
        // Refuse the output unless the live inputs are exactly those the job
        // started with.
        if (!running.fingerprint().equals(inputFingerprint())) {
            cancel("ars_n_spells.glyph_press.cancel.inputs_changed");
            return;
        }
        var effect = ImportedGlyphRegistration.effect(running.key());
        if (effect == null) { cancel("ars_n_spells.glyph_press.reason.no_adapter"); return; }
        // Must be set before shrinking, because setStackInSlot ignores writes to locked input
        // slots.
        completing = true;
        try {
            shrink(SLOT_SCROLL, 1);
            shrink(SLOT_PLATE, 1);
            // Consumes one scroll, one plate and the job's gem count of catalyst.
            shrink(SLOT_CATALYST, running.gems());
            ItemStack output = items.getStackInSlot(SLOT_OUTPUT);
            items.setStackInSlot(SLOT_OUTPUT, output.isEmpty()
                    ? new ItemStack(effect.getGlyph())
                    : output.copyWithCount(output.getCount() + 1));
            // The reservation is spent, not refunded, on success.
            reserved = 0;
            job = null;
            phase = Phase.NONE;
            progress = 0;
            lastEnd = "";
        } finally { completing = false; }
        setWorking(false);
        sound(ModSounds.GLYPH_PRESS_COMPLETE.get(), 0.9f);
        changed();
    }

    private void shrink(int slot, int count) {
        ItemStack stack = items.getStackInSlot(slot);
        // Empties the slot when count reaches or exceeds the stack size, e.g. shrinking 3 from a
        // stack of 2 leaves it empty.
        items.setStackInSlot(slot, stack.getCount() <= count ? ItemStack.EMPTY
                : stack.copyWithCount(stack.getCount() - count));
    }

    /** Digest of the scroll, plate and catalyst slots. */
    String inputFingerprint() {
        // Returns an empty digest while the block entity has no level.
        if (level == null) return "";
        return LoomInventoryRevision.digest(List.of(items.getStackInSlot(SLOT_SCROLL),
                items.getStackInSlot(SLOT_PLATE), items.getStackInSlot(SLOT_CATALYST)), level.registryAccess());
    }

    private int scanInterval() {
        // The interval is at least 1, so the modulo in tickServer never divides by zero; the
        // fallback is 20.
        try { return Math.max(1, AnsConfig.GLYPH_PRESS_SOURCE_SCAN_INTERVAL_TICKS.get()); }
        catch (IllegalStateException notLoaded) { return 20; }
    }

    private int scanRadius() {
        try { return AnsConfig.GLYPH_PRESS_SOURCE_RADIUS.get(); }
        catch (IllegalStateException notLoaded) { return 4; }
    }

    private void setWorking(boolean working) {
        if (level == null) return;
        BlockState state = getBlockState();
        // Writes the block state only when the property exists and its value differs, so repeated
        // calls cause no redundant block updates.
        if (state.hasProperty(GlyphPressBlock.WORKING) && state.getValue(GlyphPressBlock.WORKING) != working)
            level.setBlock(worldPosition, state.setValue(GlyphPressBlock.WORKING, working), Block.UPDATE_ALL);
    }

    private void sound(SoundEvent event, float volume) {
        if (level != null && !level.isClientSide())
            level.playSound(null, worldPosition, event, SoundSource.BLOCKS, volume,
                    0.9f + level.random.nextFloat() * 0.2f);
    }

    /**
     * Every logical change goes through here, so revision tracks contents, Source and job state
     * together.
     */
    private void changed() { revision++; setChanged(); }
    /**
     * For callers that mutate a stack in place, which the handler cannot detect.
     */
    public void inventoryChangedInPlace() { changed(); }

    @Nullable public GlyphPressJob job() { return job; }
    public Phase phase() { return phase; }
    public int progress() { return progress; }
    public int revision() { return revision; }
    public String lastEnd() { return lastEnd; }
    public int color() { return color; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("press_schema", SCHEMA);
        tag.put("items", items.serializeNBT(registries));
        // Only the free buffer is saved at top level; the reservation is stored inside the job
        // tag.
        tag.putInt("source", source.free());
        tag.putInt("color", color);
        if (job != null) {
            CompoundTag saved = job.save();
            saved.putString("phase", phase.name());
            saved.putInt("progress", progress);
            saved.putInt("reserved", reserved);
            tag.put("job", saved);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Any previous job is cleared first, so a tag without a job leaves the press idle.
        job = null;
        if (tag.contains("items")) items.deserializeNBT(registries, tag.getCompound("items"));
        // Free Source is clamped to between 0 and MAX_HELD_SOURCE, whatever value was saved.
        source.setFree(Math.max(0, Math.min(MAX_HELD_SOURCE, tag.getInt("source"))));
        color = tag.contains("color") ? tag.getInt("color") : color;
        int schema = tag.getInt("press_schema");
        if (!tag.contains("job")) return;
        CompoundTag saved = tag.getCompound("job");
        // A schema mismatch yields no job, which takes the fail-closed path below.
        GlyphPressJob loaded = schema == SCHEMA ? GlyphPressJob.load(saved) : null;
        Phase loadedPhase = parsePhase(saved.getString("phase"));
        int savedReserve = validatedReservation(saved, loaded);
        if (loaded == null || loadedPhase == Phase.NONE) {
            // Recovery is fail-closed: an unknown, malformed or
            // schema-mismatched job ends and its held Source is returned.
            source.setFree(Math.min(MAX_HELD_SOURCE, source.free() + savedReserve));
            lastEnd = "ars_n_spells.glyph_press.cancel.unreadable";
            return;
        }
        job = loaded;
        phase = loadedPhase;
        // Progress is clamped to between 0 and the job's tick count.
        progress = Math.max(0, Math.min(saved.getInt("progress"), loaded.ticks()));
        reserved = phase == Phase.WAITING_SOURCE ? 0 : savedReserve;
        // A job still waiting for Source had nothing truly reserved, so any saved amount returns
        // to the free buffer and tryReserve takes it again.
        if (phase == Phase.WAITING_SOURCE) source.setFree(source.free() + savedReserve);
    }

    /** Returns the saved reservation if it is consistent with the job's cost, otherwise 0. */
    static int validatedReservation(CompoundTag saved, @Nullable GlyphPressJob loaded) {
        if (!saved.contains("reserved", Tag.TAG_INT)) return 0;
        int reserved = saved.getInt("reserved");
        // With no readable job, the cost comes from the job tag's own source entry, or -1 when
        // that is absent.
        int cost = loaded != null ? loaded.source()
                : (saved.contains("source", Tag.TAG_INT) ? saved.getInt("source") : -1);
        // e.g. reserved 300 against cost 250 gives 0, as does a negative value, a missing cost or
        // a cost above 100000.
        return reserved < 0 || cost < 0 || reserved > cost || cost > 100_000 ? 0 : reserved;
    }

    private static Phase parsePhase(String name) {
        // An unknown or empty phase name reads as NONE, which load treats as unreadable.
        try { return Phase.valueOf(name); } catch (IllegalArgumentException unknown) { return Phase.NONE; }
    }

    /**
     * Clients receive only the color; inventory and job state are not synced through this tag.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { CompoundTag tag = new CompoundTag(); tag.putInt("color", color); return tag; }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { color = tag.getInt("color"); }
    @Override public void onDataPacket(Connection connection,
                                       ClientboundBlockEntityDataPacket packet,
                                       HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        // A packet without a tag leaves the client color unchanged.
        if (tag != null) handleUpdateTag(tag, registries);
    }

    @Override public Component getDisplayName() { return Component.translatable("container.ars_n_spells.glyph_press"); }
    @Nullable @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Each opened menu gets a fresh random UUID.
        return new GlyphPressMenu(id, inventory, this, UUID.randomUUID());
    }

    public void dropContents() {
        if (level == null) return;
        // The running job and its reservation are discarded; only the items drop.
        job = null;
        reserved = 0;
        phase = Phase.NONE;
        SimpleContainer container = new SimpleContainer(SLOT_COUNT);
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Stacks are copied into a temporary container before the slots are cleared, then
            // dropped at the block's position.
            container.setItem(i, items.getStackInSlot(i).copy());
            items.setStackInSlot(i, ItemStack.EMPTY);
        }
        Containers.dropContents(level, worldPosition, container);
    }
}
