package com.selradex.arsnspells.block;

import com.hollingsworth.arsnouveau.api.source.ISourceTile;
import com.hollingsworth.arsnouveau.api.source.ISpecialSourceProvider;
import com.hollingsworth.arsnouveau.api.util.SourceUtil;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlanner;
import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.registry.ModBlockEntities;
import com.selradex.arsnspells.registry.ModSounds;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Glyph press: three inputs in, one identified glyph out, drawing Source from
 * nearby providers into an internal buffer.
 * <p>
 * All progress is server-authoritative. Pausing (Source, output space) preserves
 * progress; a change to the inputs or to the job's press terms cancels the job,
 * returning its reserved Source while the inputs stay in their slots.
 * <p>
 * Automation goes through sided {@link IItemHandler} capabilities.
 */
public class GlyphPressBlockEntity extends BlockEntity implements MenuProvider, ISourceTile {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphPressBlockEntity.class);

    public static final int SLOT_SCROLL = 0;
    public static final int SLOT_PLATE = 1;
    public static final int SLOT_CATALYST = 2;
    public static final int SLOT_OUTPUT = 3;
    public static final int SLOT_COUNT = 4;

    /**
     * Version of the saved NBT layout. Absent means this version; a job saved
     * under a newer one is cancelled on load.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Upper bound on held Source when restoring or refunding reservations. */
    static final int MAX_HELD_SOURCE = 200_000;
    /** Reported Source transfer rate. */
    private static final int TRANSFER_RATE = 1000;
    private static final int ENGRAVE_SOUND_INTERVAL = 40;

    public enum Pause {
        NONE,
        AWAITING_SOURCE,
        OUTPUT_BLOCKED,
        /**
         * The active glyph mapping is not authoritative. Unlike the other pauses
         * this cancels nothing: the job keeps its progress and its reservation and
         * simply waits.
         */
        AWAITING_CONFIG
    }

    public enum State {
        IDLE,
        READY,
        PROCESSING,
        OUTPUT_READY
    }

    /**
     * One accepted engraving order, with the input fingerprint and terms it was
     * queued under.
     */
    static final class Job {
        UUID id;
        /** Fingerprint of all three inputs. */
        String fingerprint;
        ResourceLocation glyph;
        int sourceCost;
        int duration;
        int catalysts;
        /** Source drawn out of the internal buffer so far. */
        int reservedSource;
        int progress;
        Pause pause = Pause.NONE;

        UUID starter;
        String mappingDigest;
        int schoolColor;

        /**
         * The press terms frozen at queue time. Null only on restored jobs saved
         * without them, which record them on revalidation.
         */
        @Nullable
        String terms;

        /** {@link GlyphBehavior#generation()} this job last revalidated against. */
        int generation = -1;
    }

    /**
     * Slot storage. While a job runs, the input slots refuse both insertion and
     * extraction so the queued inputs stay as fingerprinted; the output slot stays
     * open.
     */
    final class PressItems extends ItemStackHandler {
        PressItems() {
            super(SLOT_COUNT);
        }

        boolean locked(int slot) {
            // The output slot stays usable during a job, so finished glyphs can be collected while
            // the next one runs.
            return job != null && slot != SLOT_OUTPUT;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return !locked(slot) && accepts(slot, stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // The scroll slot holds a single item, and every other slot holds up to 64.
            return slot == SLOT_SCROLL ? 1 : 64;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return locked(slot) ? stack : super.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // A locked slot yields nothing instead of a partial stack.
            return locked(slot) ? ItemStack.f_41583_ : super.extractItem(slot, amount, simulate);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Bumping revision here invalidates the cached idle plan, because idlePlan() compares
            // against it.
            revision++;
            m_6596_();
        }

        /** Server paths that must bypass the lock: job hand-off and machine output. */
        void set(int slot, ItemStack stack) {
            // This writes the backing list directly, skipping insertItem's lock and isItemValid.
            // It still routes through onContentsChanged so revision and the dirty flag move.
            stacks.set(slot, stack);
            onContentsChanged(slot);
        }
    }

    /** What a slot will take, stated once for hoppers and screen clicks alike. */
    public static boolean accepts(int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_SCROLL -> GlyphPressPlanner.mayBeScroll(stack);
            case SLOT_PLATE -> GlyphPressPlanner.isPlate(stack);
            case SLOT_CATALYST -> GlyphPressPlanner.mayBeCatalyst(stack);
            // The output is filled only by the machine.
            default -> false;
        };
    }

    /**
     * The live item handler. Exposed so a menu can bind to the machine's actual
     * storage rather than keeping a container of its own.
     */
    public ItemStackHandler getItems() {
        return items;
    }

    /**
     * Whether a slot is locked by a running job. On the client this follows the
     * synced working flag.
     */
    public boolean locked(int slot) {
        if (f_58857_ != null && f_58857_.m_5776_()) {
            // Jobs exist only on the server, so the client mirrors the lock from the synced flag.
            // The output slot is still treated as open.
            return clientWorking && slot != SLOT_OUTPUT;
        }
        return items.locked(slot);
    }

    private LazyOptional<IItemHandler> automation(@Nullable Direction side) {
        return LazyOptional.of(() -> new IItemHandler() {
            @Override
            public int getSlots() {
                return SLOT_COUNT;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return items.getStackInSlot(slot);
            }

            @Override
            public int getSlotLimit(int slot) {
                return items.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // An unsided query may insert into any input slot. The top face takes only the
                // scroll, and horizontal faces take only the plate and catalyst. The bottom face
                // takes nothing, and the output is never insertable because accepts() rejects it.
                boolean face = side == null
                        || side == Direction.UP && slot == SLOT_SCROLL
                        || side.m_122434_().m_122479_() && (slot == SLOT_PLATE || slot == SLOT_CATALYST);
                return face && items.isItemValid(slot, stack);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return isItemValid(slot, stack) ? items.insertItem(slot, stack, simulate) : stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Extraction is limited to the output slot, and only from below or an unsided
                // query. Inputs cannot be pulled out by automation even when idle.
                return slot == SLOT_OUTPUT && (side == null || side == Direction.DOWN)
                        ? items.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
            }
        });
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return (side == null ? unsided : sided.get(side)).cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Both the unsided and all sided handlers must be invalidated, or holders keep a live view
        // of a removed block entity.
        unsided.invalidate();
        sided.values().forEach(LazyOptional::invalidate);
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Invalidated LazyOptionals cannot be reused, so fresh ones are built for every face.
        unsided = automation(null);
        for (Direction d : Direction.values()) {
            sided.put(d, automation(d));
        }
    }

    private final PressItems items = new PressItems();
    private LazyOptional<IItemHandler> unsided = automation(null);
    private final EnumMap<Direction, LazyOptional<IItemHandler>> sided = new EnumMap<>(Direction.class);
    private int source;
    @Nullable
    private Job job;
    private long nextSourceScan;
    /** Bumped on every slot change and on job start and cancel. */
    private int revision;
    /** Set on a job restored from disk: its terms must re-resolve before it ticks on. */
    private boolean revalidateRestoredJob;
    /** Client copy of the working flag from the last sync. */
    private boolean clientWorking;
    /**
     * This is the default purple, also sent when no job runs.
     */
    private int clientSchoolColor = 0x9966FF;
    @Nullable
    private GlyphPressPlan idlePlan;
    private int idlePlanRevision = -1;
    @Nullable
    private GlyphMappingSnapshot idlePlanSnapshot;
    private long idlePlanAt;
    private int completed;
    private int revalidations;
    private int sourceScans;
    private int scanCount;

    public GlyphPressBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GLYPH_PRESS.get(), pos, state);
        for (Direction d : Direction.values()) {
            sided.put(d, automation(d));
        }
    }

    public GlyphPressPlan plan(@Nullable Player player) {
        return GlyphPressPlanner.plan(items.getStackInSlot(SLOT_SCROLL), items.getStackInSlot(SLOT_PLATE), items.getStackInSlot(SLOT_CATALYST), items.getStackInSlot(SLOT_OUTPUT), player, capacity());
    }

    /** Displayed state. */
    public State state() {
        // The states are checked in this order, so a running job hides a filled output, and a
        // filled output hides readiness.
        if (job != null) return State.PROCESSING;
        if (!items.getStackInSlot(SLOT_OUTPUT).m_41619_()) return State.OUTPUT_READY;
        return idlePlan().ok() ? State.READY : State.IDLE;
    }

    /**
     * The idle plan, recomputed when the slots change, the mapping snapshot
     * changes, or twenty ticks have passed.
     */
    private GlyphPressPlan idlePlan() {
        long now = f_58857_ == null ? 0 : f_58857_.m_46467_();
        GlyphMappingSnapshot snapshot = GlyphMappingSnapshot.current();
        // The snapshot is compared by identity, so any new snapshot forces a replan. A clock that
        // went backwards (now < idlePlanAt) forces one as well, instead of waiting for a 20-tick
        // gap that may never come.
        if (idlePlan == null || idlePlanRevision != revision || idlePlanSnapshot != snapshot
                || now - idlePlanAt >= 20 || now < idlePlanAt) {
            idlePlan = plan(null);
            idlePlanRevision = revision;
            idlePlanSnapshot = snapshot;
            idlePlanAt = now;
        }
        return idlePlan;
    }

    public boolean working() {
        return job != null;
    }

    public int progress() {
        return job == null ? 0 : job.progress;
    }

    public int duration() {
        return job == null ? 0 : job.duration;
    }

    public int reservedSource() {
        return job == null ? 0 : job.reservedSource;
    }

    public int jobSourceCost() {
        return job == null ? 0 : job.sourceCost;
    }

    public Pause pause() {
        return job == null ? Pause.NONE : job.pause;
    }

    /**
     * Counts every input change and every job start and cancel. Bumped by
     * {@link PressItems}, where the slot mutation actually is.
     */
    public int revision() {
        return revision;
    }

    @Nullable
    public UUID jobId() {
        return job == null ? null : job.id;
    }

    // ------------------------------------------------------------------
    // Server-owned lifecycle.
    //
    // Jobs are started and advanced on the server only. Every outcome is a
    // distinct code, so a second start while a job runs answers
    // `already_working` rather than queuing a duplicate.
    // ------------------------------------------------------------------

    public static final String STARTED = "started";

    public static final String ALREADY_WORKING = "already_working";

    public static final String NOT_WORKING = "not_working";

    public String start(ServerPlayer player) {
        // A second start while a job runs is refused, never queued.
        if (job != null) return ALREADY_WORKING;
        GlyphPressPlan plan = plan(player);
        // A failed plan returns its reason code as the answer.
        if (!plan.ok()) return plan.reason().code();

        ImportedGlyphDefinition def = plan.definition();
        Job created = new Job();
        created.id = UUID.randomUUID();
        // The fingerprint is taken before the job is published. From then on the input slots are
        // locked, so it should still match at completion.
        created.fingerprint = inputFingerprint();
        created.glyph = def.glyphId();
        created.sourceCost = plan.terms().sourceCost();
        created.duration = plan.terms().durationTicks();
        created.catalysts = plan.terms().catalystCount();
        created.starter = player.m_20148_();
        created.mappingDigest = GlyphBehavior.digest();
        created.schoolColor = schoolColor(def);
        created.terms = terms(plan);
        created.generation = GlyphBehavior.generation();
        job = created;

        // The reservation starts filling on the start tick, so a full buffer can cover the cost
        // before the first tick.
        takeFromBuffer();
        revision++;
        m_6596_();
        showWorking(true);
        syncToClients();
        if (f_58857_ != null) {
            f_58857_.m_5594_(null, f_58858_, ModSounds.GLYPH_PRESS_ENGRAVE.get(), SoundSource.BLOCKS, 0.6f, 1.0f);
        }
        return STARTED;
    }

    public String cancel(String reason) {
        if (job == null) return NOT_WORKING;
        // Return only what was actually moved up; inputs are untouched.
        source = Math.min(MAX_HELD_SOURCE, source + job.reservedSource);
        LOGGER.debug("[GlyphPress] {} job {} cancelled: {}", f_58858_, job.id, reason);
        job = null;
        revision++;
        m_6596_();
        showWorking(false);
        syncToClients();
        return CANCELLED;
    }

    public static final String CANCELLED = "cancelled";

    public static void serverTick(Level level, BlockPos pos, BlockState state, GlyphPressBlockEntity press) {
        // This runs every tick, so the block's WORKING property catches up after a load or any
        // path that changed the job without calling showWorking.
        press.showWorking(press.job != null);
        if (press.job == null) {
            // No job: nothing to advance, and the source is left untouched.
            return;
        }
        press.tickJob(level);
    }

    /**
     * Keeps the block's WORKING property in step with the job. The block is only
     * set when the value actually differs.
     */
    private void showWorking(boolean working) {
        // On the client this does nothing; the server owns the block state.
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        BlockState state = m_58900_();
        if (state.m_61138_(GlyphPressBlock.WORKING)
                && state.m_61143_(GlyphPressBlock.WORKING) != working) {
            // Flag 2: send the change to clients.
            f_58857_.m_7731_(f_58858_, state.m_61124_(GlyphPressBlock.WORKING, working), 2);
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle: pull Source -> advance progress -> complete.
    // ------------------------------------------------------------------

    private void tickJob(Level level) {
        // The job is held locally because cancel() sets the field to null partway through this
        // method.
        Job running = job;
        // A press turned off mid-engraving stops where it is rather than completing.
        // The reserved Source goes back; the inputs never left the slots.
        if (!pressAllowed()) {
            cancel("disabled");
            return;
        }

        // A non-authoritative mapping holds the job exactly where it stands.
        if (!GlyphBehavior.live().authoritative()) {
            // The block is marked dirty only on entering the pause, not on every waiting tick.
            if (running.pause != Pause.AWAITING_CONFIG) {
                running.pause = Pause.AWAITING_CONFIG;
                m_6596_();
            }
            return;
        }

        // A restored job, or a new mapping generation, must still reproduce the
        // job's recorded terms against the live mapping.
        int generation = GlyphBehavior.generation();
        // Revalidation runs once after a load and again whenever the mapping generation moves.
        // Otherwise the recorded generation is trusted and no plan is rebuilt.
        if (revalidateRestoredJob || running.generation != generation) {
            boolean restored = revalidateRestoredJob;
            revalidateRestoredJob = false;
            if (!termsStillHold(running)) {
                cancel(restored ? "restored_job_no_longer_valid" : "terms_changed");
                return;
            }
            running.generation = generation;
            // AWAITING_CONFIG is lifted only once the terms have been re-proven. Pauses of other
            // kinds are left for the phases below to reset.
            if (running.pause == Pause.AWAITING_CONFIG) {
                running.pause = Pause.NONE;
            }
            revalidations++;
        }

        // Source phase: fill the reservation from the internal buffer, pulling more
        // from nearby Source providers on a throttled cadence if the buffer runs dry.
        if (running.reservedSource < running.sourceCost) {
            takeFromBuffer();
            if (running.reservedSource < running.sourceCost) {
                running.pause = Pause.AWAITING_SOURCE;
                long now = level.m_46467_();
                if (now >= nextSourceScan) {
                    // The scan interval has a floor of 5 ticks. A configured 1 still scans only
                    // every 5 ticks.
                    nextSourceScan = now + Math.max(5, AnsConfig.GLYPH_PRESS_SOURCE_SCAN_INTERVAL_TICKS.get());
                    // Only the shortfall is requested. pullSource then caps it further by buffer
                    // room.
                    pullSource(level, running.sourceCost - running.reservedSource);
                    takeFromBuffer();
                }
                if (running.reservedSource < running.sourceCost) {
                    return; // waiting on Source: progress preserved
                }
            }
        }

        // Process phase.
        if (running.progress < running.duration) {
            // Reaching the process phase clears whichever pause was set, including AWAITING_CONFIG
            // left over from an unchanged generation.
            running.pause = Pause.NONE;
            running.progress++;
            // For example, a 100-tick job plays this sound at progress 40 and 80, then the
            // completion sound at 100.
            if (running.progress % ENGRAVE_SOUND_INTERVAL == 0) {
                level.m_5594_(null, f_58858_, ModSounds.GLYPH_PRESS_ENGRAVE.get(), SoundSource.BLOCKS, 0.4f, 1.1f);
            }
            // When progress reaches the duration on this tick, control falls through to complete()
            // on the same tick. A job that re-enters here already finished, for example one paused
            // as OUTPUT_BLOCKED, skips this block and retries completion every tick without
            // re-paying Source.
            if (running.progress < running.duration) {
                m_6596_();
                return;
            }
        }

        complete(level, running);
    }

    private void complete(Level level, Job running) {
        // Revalidate inputs at completion time: a broken/missing input or a drifted
        // recipe cancels cleanly rather than producing a stray glyph.
        GlyphPressPlan plan = plan(null);
        if (!running.fingerprint.equals(inputFingerprint()) || !plan.identified() || !running.glyph.equals(plan.definition().glyphId())) {
            cancel("inputs_changed");
            return;
        }
        // Terms that changed since the job was queued cancel it.
        if (running.terms != null && !running.terms.equals(terms(plan))) {
            cancel("terms_changed");
            return;
        }

        // This must come before the plan.ok() check. OUTPUT_FULL is not ok, and treating it as a
        // failure would cancel a finished job instead of holding it until the output slot has
        // space.
        if (plan.reason() == GlyphPressPlan.Reason.OUTPUT_FULL) {
            // Hold the finished progress and wait for space — never re-pay for it.
            running.pause = Pause.OUTPUT_BLOCKED;
            return;
        }
        if (!plan.ok()) {
            cancel("no_longer_valid:" + plan.reason().code());
            return;
        }

        // Work on copies until everything is known, so a partial change can never
        // be committed by accident.
        ItemStack scroll = items.getStackInSlot(SLOT_SCROLL).m_41777_();
        ItemStack plate = items.getStackInSlot(SLOT_PLATE).m_41777_();
        ItemStack catalyst = items.getStackInSlot(SLOT_CATALYST).m_41777_();
        ItemStack output = items.getStackInSlot(SLOT_OUTPUT).m_41777_();
        // The catalyst count is checked against the job's own count, not the current plan's, since
        // that is what the job was charged for.
        if (scroll.m_41619_() || plate.m_41619_() || catalyst.m_41613_() < running.catalysts) {
            cancel("inputs_missing");
            return;
        }

        // Commit: inputs consumed, the engraved result merged into the output slot
        // (already proven to have room).
        scroll.m_41774_(1);
        plate.m_41774_(1);
        catalyst.m_41774_(running.catalysts);
        // The plan's output is copied so growing or storing it cannot alter the plan's own stack.
        ItemStack result = plan.output().m_41777_();
        if (output.m_41619_()) {
            output = result;
        } else {
            // Merging assumes the plan has already confirmed that the output slot has room for the
            // full result.
            output.m_41769_(result.m_41613_());
        }
        // The job is cleared before the slots are rewritten, so the input slots are unlocked once
        // the consumed stacks land. Each set() still bumps revision.
        job = null;
        items.set(SLOT_SCROLL, scroll);
        items.set(SLOT_PLATE, plate);
        items.set(SLOT_CATALYST, catalyst);
        items.set(SLOT_OUTPUT, output);
        completed++;
        m_6596_();
        showWorking(false);
        syncToClients();
        level.m_5594_(null, f_58858_, ModSounds.GLYPH_PRESS_COMPLETE.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
    }

    public int revalidationCount() {
        return revalidations;
    }

    /**
     * Everything about an order that a mapping change can alter, as one comparable
     * string. Null when the plan has no identified glyph or no terms.
     */
    @Nullable
    static String terms(GlyphPressPlan plan) {
        if (!plan.identified() || plan.terms() == null) {
            return null;
        }
        GlyphMappingSnapshot.PressTerms t = plan.terms();
        // This produces one comparable line per order, for example
        // "a:b|tier=2|source=500|ticks=200|catalyst=tx3". Any change in glyph, tier, cost,
        // duration, catalyst tag or count makes the strings differ.
        return plan.definition().glyphId() + "|tier=" + plan.tier()
                + "|source=" + t.sourceCost() + "|ticks=" + t.durationTicks()
                + "|catalyst=" + t.catalystTag() + "x" + t.catalystCount();
    }

    private boolean termsStillHold(Job running) {
        if (!running.fingerprint.equals(inputFingerprint())) {
            return false;
        }
        GlyphPressPlan plan = plan(null);
        // OUTPUT_FULL still counts as holding the terms, since a finished job may legitimately be
        // waiting for output space.
        if (!plan.ok() && plan.reason() != GlyphPressPlan.Reason.OUTPUT_FULL) {
            return false;
        }
        String now = terms(plan);
        if (now == null || !running.glyph.equals(plan.definition().glyphId())) {
            return false;
        }
        // A null here means a save without terms. The job's stored scalars are compared against
        // the plan instead, and the terms are filled in so later checks use the string.
        if (running.terms == null) {
            // No terms recorded: accept only if the plan still matches the job's
            // scalars, then record the current terms.
            if (!stillPlanned(running)) {
                return false;
            }
            running.terms = now;
            return true;
        }
        return running.terms.equals(now);
    }

    public int completedCount() {
        return completed;
    }

    private boolean stillPlanned(Job running) {
        GlyphPressPlan plan = plan(null);
        return plan.identified()
                && running.glyph.equals(plan.definition().glyphId())
                && plan.terms() != null
                && plan.terms().sourceCost() == running.sourceCost
                && plan.terms().durationTicks() == running.duration
                && plan.terms().catalystCount() == running.catalysts
                && (plan.ok() || plan.reason() == GlyphPressPlan.Reason.OUTPUT_FULL);
    }

    private boolean pressAllowed() {
        try {
            // Both the press switch and the Iron glyph switch must be on.
            return AnsConfig.ENABLE_GLYPH_PRESS.get() && AnsConfig.ironGlyphsEnabled();
        } catch (IllegalStateException ignored) {
            // Config not loaded yet (early server start); default to operating.
            return true;
        }
    }

    // ------------------------------------------------------------------
    // Source management (internal buffer).
    // ------------------------------------------------------------------

    /** Move job-reserved Source up from the machine buffer. */
    private void takeFromBuffer() {
        if (job == null) return;
        int needed = job.sourceCost - job.reservedSource;
        // This moves as much as the buffer allows toward the cost. For example, with held 300,
        // cost 1000 and reserved 800, it takes 200 and leaves 100 held.
        int take = Math.min(source, needed);
        if (take <= 0) return;
        source -= take;
        job.reservedSource += take;
        m_6596_();
    }

    /** Scan for nearby Source that still fits under the buffer capacity. */
    private void pullSource(Level level, int neededMax) {
        // The config radius is clamped to 1..8 whatever the config holds.
        int radius = Math.max(1, Math.min(8, AnsConfig.GLYPH_PRESS_SOURCE_RADIUS.get()));
        // Room excludes both held and reserved Source. For example, with capacity 4000, held 1000
        // and reserved 500, room is 2500, so a need of 3000 pulls at most 2500.
        int room = capacity() - source - reservedSource();
        int want = Math.min(neededMax, room);
        if (want <= 0) return;
        scanCount++;

        List<ISpecialSourceProvider> providers = SourceUtil.canTakeSource(f_58858_, level, radius);
        for (ISpecialSourceProvider provider : providers) {
            if (want <= 0) break;
            ISourceTile tile = provider.getSource();
            // The press itself can appear among the providers and is skipped, so it never moves
            // its own Source in a loop.
            if (tile == null || tile == this) continue;
            int extracted = Math.min(want, tile.getSource());
            if (extracted <= 0) continue;
            // Source is removed in one call and credited to the buffer straight away.
            tile.removeSource(extracted); // bulk remove, no beam entity spam
            source += extracted;
            want -= extracted;
            sourceScans++;
        }
    }

    public int sourceTransfers() {
        return sourceScans;
    }

    public int sourceScanCount() {
        return scanCount;
    }

    /** Buffer ceiling from the config, or the default before the config loads. */
    public int capacity() {
        try {
            return AnsConfig.GLYPH_PRESS_SOURCE_CAPACITY.get();
        } catch (IllegalStateException ignored) {
            // Config not loaded yet (early server start); assume the default.
            return 4000;
        }
    }

    private int schoolColor(ImportedGlyphDefinition def) {
        ResourceLocation school = GlyphBehavior.school(def);
        // Schools outside that namespace, and unknown paths in it, use the default purple.
        if (!"irons_spellbooks".equals(school.m_135827_())) return 0x9966FF;
        return switch (school.m_135815_()) {
            case "fire" -> 0xFF7A2E;
            case "ice" -> 0x8FE3FF;
            case "lightning" -> 0x9FD8FF;
            case "holy" -> 0xFFE38A;
            case "ender" -> 0xC66BFF;
            case "blood" -> 0xC4202F;
            case "evocation" -> 0xA8F0A0;
            case "nature" -> 0x7BD14A;
            case "eldritch" -> 0x3FD0B0;
            default -> 0x9966FF;
        };
    }

    /** Free buffer space after held and reserved Source. */
    private int room() {
        // This never goes negative, even when held plus reserved exceeds a lowered capacity.
        return Math.max(0, capacity() - source - reservedSource());
    }

    private String inputFingerprint() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Only the three input slots are hashed, so taking items out of the output slot never
            // invalidates a running job. The 0 and 1 bytes separate the fields so that adjacent
            // values cannot run together into the same byte sequence. Count and NBT are included,
            // so splitting a stack or renaming an item changes the fingerprint.
            for (int i = 0; i <= SLOT_CATALYST; i++) {
                ItemStack stack = items.getStackInSlot(i);
                // String.valueOf turns a null registry key into the text "null" instead of
                // throwing.
                md.update(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())).getBytes(StandardCharsets.UTF_8));
                md.update((byte) 0);
                md.update(Integer.toString(stack.m_41613_()).getBytes(StandardCharsets.UTF_8));
                md.update((byte) 0);
                if (stack.m_41782_()) md.update(stack.m_41783_().toString().getBytes(StandardCharsets.UTF_8));
                md.update((byte) 1);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is guaranteed by every JVM; unreachable in practice.
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------
    // ISourceTile: external Source providers drive the buffer directly.
    // ------------------------------------------------------------------

    @Override
    public int getTransferRate() {
        return TRANSFER_RATE;
    }

    @Override
    public boolean canAcceptSource() {
        // This is false once held plus reserved Source fills the capacity.
        return room() > 0;
    }

    @Override
    public int getSource() {
        return source;
    }

    @Override
    public int getMaxSource() {
        // This never reports below the held amount, even when a large reservation would push
        // capacity minus reserved under it.
        return Math.max(source, capacity() - reservedSource());
    }

    @Override
    public void setMaxSource(int maxSource) {
        // Cap is config-owned; ignore external mutation.
    }

    @Override
    public int setSource(int amount) {
        int clamped = Math.max(0, amount);
        if (clamped > source) {
            // External add is bounded by room, counting what the current job holds.
            clamped = Math.min(clamped, source + room());
        }
        source = clamped;
        m_6596_();
        return source;
    }

    @Override
    public int addSource(int amount) {
        // Negative amounts are treated as 0, so addSource never removes and removeSource never
        // adds.
        return setSource(source + Math.max(0, amount));
    }

    @Override
    public int removeSource(int amount) {
        return setSource(source - Math.max(0, amount));
    }

    // ------------------------------------------------------------------
    // Persistence + client sync.
    // ------------------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("schema", SCHEMA_VERSION);
        tag.m_128365_("items", items.serializeNBT());
        // Held Source alone: the reservation is saved with the job.
        tag.m_128405_("source", source);
        if (job != null) {
            CompoundTag j = new CompoundTag();
            j.m_128362_("id", job.id);
            j.m_128359_("fingerprint", job.fingerprint);
            j.m_128359_("glyph", job.glyph.toString());
            j.m_128405_("source_cost", job.sourceCost);
            j.m_128405_("duration", job.duration);
            j.m_128405_("catalysts", job.catalysts);
            j.m_128405_("reserved_source", job.reservedSource);
            j.m_128405_("progress", job.progress);
            j.m_128359_("pause", job.pause.name());
            j.m_128362_("starter", job.starter);
            j.m_128359_("mapping_digest", job.mappingDigest);
            j.m_128405_("school_color", job.schoolColor);
            if (job.terms != null) {
                j.m_128359_("terms", job.terms);
            }
            tag.m_128365_("job", j);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // An absent schema means the current layout.
        int schema = tag.m_128441_("schema") ? tag.m_128451_("schema") : SCHEMA_VERSION;
        if (tag.m_128441_("items")) {
            items.deserializeNBT(tag.m_128469_("items"));
        }
        // Held Source is clamped into 0..MAX_HELD_SOURCE whatever the save holds.
        source = Math.max(0, Math.min(MAX_HELD_SOURCE, tag.m_128451_("source")));
        // Any previous job is cleared first, so a tag without a job compound never leaves a stale
        // job running.
        job = null;
        // 10: compound tag
        if (tag.m_128425_("job", 10)) {
            // A job from a newer schema is not parsed at all. Only its reservation, if plausible,
            // is credited back.
            if (schema > SCHEMA_VERSION) {
                // A newer version's job is never read as ours; only a plausible
                // reservation is returned to the buffer.
                source = Math.min(MAX_HELD_SOURCE, source + recoverReservation(tag.m_128469_("job")));
                LOGGER.warn("[GlyphPress] {} was saved by a newer version (schema {}); its job is cancelled, items kept", f_58858_, schema);
            } else {
                CompoundTag j = tag.m_128469_("job");
                // Everything is read into a local job first, so a fault can only
                // ever leave no job.
                try {
                    Job restored = new Job();
                    restored.id = j.m_128342_("id");
                    restored.fingerprint = j.m_128461_("fingerprint");
                    restored.glyph = new ResourceLocation(j.m_128461_("glyph"));
                    restored.sourceCost = j.m_128451_("source_cost");
                    // Reject implausible costs so a corrupted save cannot mint Source;
                    // the reservation below is clamped to the cost.
                    if (restored.sourceCost < 0 || restored.sourceCost > 100_000) {
                        throw new IllegalArgumentException("source_cost out of range");
                    }
                    // Duration is at least 1, so a restored job always spends at least one process
                    // tick before completing.
                    restored.duration = Math.max(1, j.m_128451_("duration"));
                    restored.catalysts = j.m_128451_("catalysts");
                    restored.reservedSource = Math.max(0, Math.min(restored.sourceCost, j.m_128451_("reserved_source")));
                    // Progress is clamped into 0..duration, so a corrupt value cannot skip past
                    // completion checks.
                    restored.progress = Math.max(0, Math.min(restored.duration, j.m_128451_("progress")));
                    // Pause.valueOf throws on an unknown or empty name. That lands in the catch
                    // below and drops the job instead of restoring it with a guessed pause.
                    restored.pause = Pause.valueOf(j.m_128461_("pause"));
                    restored.starter = j.m_128342_("starter");
                    restored.mappingDigest = j.m_128461_("mapping_digest");
                    restored.schoolColor = j.m_128451_("school_color");
                    // Saves without terms leave them null; revalidation records them.
                    // 8: string tag
                    restored.terms = j.m_128425_("terms", 8) ? j.m_128461_("terms") : null;
                    // The job is published only after every field has parsed, so an exception
                    // above leaves job null.
                    job = restored;
                    // Whatever was on disk is not evidence about now: the job must
                    // revalidate against the live mapping before it advances.
                    revalidateRestoredJob = true;
                } catch (RuntimeException brokenJob) {
                    // Unreadable job: drop it, keep the items and return a plausible
                    // reservation.
                    int recovered = recoverReservation(j);
                    source = Math.min(MAX_HELD_SOURCE, source + recovered);
                    LOGGER.warn("[GlyphPress] {} had an unreadable job; it is cancelled with its items kept and {} reserved Source returned", f_58858_, recovered);
                    job = null;
                }
            }
        }
    }

    /**
     * The reservation recorded in a job tag, or 0 when it is missing or
     * implausible (negative, above its cost, or with an out-of-range cost).
     */
    static int recoverReservation(CompoundTag jobTag) {
        // 3: int tag
        if (jobTag == null
                || !jobTag.m_128425_("reserved_source", 3)
                || !jobTag.m_128425_("source_cost", 3)) {
            return 0;
        }
        int reserved = jobTag.m_128451_("reserved_source");
        int cost = jobTag.m_128451_("source_cost");
        // For example, reserved 300 with cost 500 returns 300. Reserved 600 with cost 500, or a
        // cost over 100,000, returns 0.
        return reserved >= 0 && reserved <= cost && cost <= 100_000 ? reserved : 0;
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // The update tag carries only the working flag and colour. Slot contents reach clients
        // through the menu.
        tag.m_128379_("working", job != null);
        tag.m_128405_("school_color", job == null ? 0x9966FF : job.schoolColor);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Only these two fields are read; anything else in the tag is ignored.
        clientWorking = tag.m_128471_("working");
        clientSchoolColor = tag.m_128451_("school_color");
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        // A packet without a tag leaves the client copy unchanged.
        if (pkt.m_131708_() != null) {
            handleUpdateTag(pkt.m_131708_());
        }
    }

    /** Push a state change to trackers so client visuals update immediately. */
    private void syncToClients() {
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            BlockState state = m_58900_();
            // Flag 3: neighbour update and send to clients.
            f_58857_.m_7260_(f_58858_, state, state, 3);
        }
    }

    public boolean clientWorking() {
        return clientWorking;
    }

    public int clientSchoolColor() {
        return clientSchoolColor;
    }

    // ------------------------------------------------------------------
    // Screen hooks + drops.
    // ------------------------------------------------------------------

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.ars_n_spells.glyph_press");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int syncId, Inventory inv, Player player) {
        // Each opened menu gets its own fresh UUID.
        return new GlyphPressMenu(syncId, inv, this, UUID.randomUUID());
    }

    /** Eject the inventory; the job and the held Source are discarded. */
    public void dropContents() {
        if (f_58857_ == null) return;
        // Any reserved and held Source is discarded here; only the items are dropped as entities.
        job = null;
        source = 0;
        SimpleContainer dropped = new SimpleContainer(SLOT_COUNT);
        for (int i = 0; i < SLOT_COUNT; i++) {
            dropped.m_6836_(i, items.getStackInSlot(i).m_41777_());
            items.set(i, ItemStack.f_41583_);
        }
        Containers.m_19002_(f_58857_, f_58858_, dropped);
    }

    // ------------------------------------------------------------------
    // Helpers.
    // ------------------------------------------------------------------

    public static boolean isInputSlot(int slot) {
        // Inputs are slots 0 to 2; the output slot is excluded.
        return slot >= SLOT_SCROLL && slot <= SLOT_CATALYST;
    }

    public String describe() {
        return "state=" + state()
                + " source=" + source + "/" + capacity()
                + (job == null ? "" : " job=" + job.id + " glyph=" + job.glyph + " progress=" + job.progress + "/" + job.duration
                + " reserved=" + job.reservedSource + "/" + job.sourceCost + " pause=" + job.pause);
    }
}
