/*
 * Builds the Glyph Press container menu from four press slots, the player's 27 main inventory and
 * 9 hotbar slots, and sixteen synced integers describing the press. On the server the menu holds
 * the block entity and uses its item handler directly. ServerData computes each data value live,
 * reading a GlyphPressPlan that is cached per menu and refreshed by press revision and game time.
 * On the client there is no block entity, the item handler is a blank four-slot one, and a plain
 * data array is filled by syncing. The accessor methods decode that array, rejoining each 32-bit
 * value from two 16-bit halves. Slot locking and shift-click routing both go through the same
 * locked check on either side.
 */
package com.selradex.arsnspells.menu;

import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModMenus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Fixed-layout 232×232 Glyph Press GUI.
 *
 * <p>Server-side: the block-entity fields are read live through a
 * {@link ContainerData}. Client-side: no block entity is kept
 * ({@link #getBlockEntity()} returns {@code null}) and the synced values are
 * read from a plain data container.</p>
 */
public class GlyphPressMenu extends AbstractContainerMenu {

    /**
     * Pixel positions inside the 232 by 232 GUI. Nine 18-pixel slots starting at x 35 span 35 to
     * 197.
     */
    public static final int GUI_WIDTH = 232;
    public static final int GUI_HEIGHT = 232;
    public static final int SLOT_SIZE = 18;
    public static final int SCROLL_X = 8;
    public static final int SCROLL_Y = 22;
    public static final int PLATE_X = 8;
    public static final int PLATE_Y = 48;
    public static final int CATALYST_X = 28;
    public static final int CATALYST_Y = 48;
    public static final int OUTPUT_X = 82;
    public static final int OUTPUT_Y = 48;
    public static final int INV_LEFT = 35;
    public static final int INV_TOP = 150;
    public static final int HOTBAR_Y = 208;

    /** Synced data indices; 32-bit values are split into low and high 16-bit halves. */
    public static final int D_PROGRESS = 0;
    public static final int D_DURATION = 1;
    public static final int D_SOURCE_LO = 2;
    public static final int D_SOURCE_HI = 3;
    public static final int D_CAPACITY_LO = 4;
    public static final int D_CAPACITY_HI = 5;
    public static final int D_STATE = 6;
    public static final int D_PAUSE = 7;
    public static final int D_REASON = 8;
    public static final int D_TIER = 9;
    public static final int D_SOURCE_COST_LO = 10;
    public static final int D_SOURCE_COST_HI = 11;
    public static final int D_CATALYSTS = 12;
    public static final int D_KNOWN = 13;
    public static final int D_RESERVED_LO = 14;
    public static final int D_RESERVED_HI = 15;
    /**
     * One past the highest index. It sizes the client SimpleContainerData and is the count
     * ServerData reports, so a new index must stay below it.
     */
    public static final int D_COUNT = 16;

    private final UUID sessionId;
    /**
     * Null on the client, and whenever the constructor received no press with a server-side level.
     * locked() and getBlockEntity() rely on this to tell the sides apart.
     */
    private final GlyphPressBlockEntity press;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final Player player;

    /**
     * cachedPlan is rebuilt when it is null, when the press revision differs from cachedRevision,
     * or once 20 or more game ticks have passed since cachedAt.
     */
    private int cachedRevision = Integer.MIN_VALUE;
    private long cachedAt;
    private GlyphPressPlan cachedPlan;

    /** Client constructor (resolves the BE from the synced block position). */
    public GlyphPressMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads the block position and then the session UUID, so the buffer must hold them in that
        // order. A press resolved on the client fails the side check below, so the menu still ends
        // up without a block entity.
        this(id, inv, resolve(inv, buf.m_130135_()), buf.m_130259_());
    }

    public GlyphPressMenu(int id, Inventory inv, GlyphPressBlockEntity press, UUID sessionId) {
        super(ModMenus.GLYPH_PRESS.get(), id);
        this.sessionId = sessionId;
        this.player = inv.f_35978_;
        // This is the server case only when a press exists and its level is not client-side. Any
        // other case takes the client setup.
        boolean server = press != null && press.m_58904_() != null && !press.m_58904_().m_5776_();
        this.press = server ? press : null;
        this.access = server
                ? ContainerLevelAccess.m_39289_(press.m_58904_(), press.m_58899_())
                : ContainerLevelAccess.f_39287_;
        this.data = server ? new ServerData() : new SimpleContainerData(D_COUNT);

        // The client handler is a throwaway whose contents arrive only through slot sync. The
        // server edits the press's own handler.
        IItemHandler handler = server
                ? press.getItems()
                : new ItemStackHandler(4);

        // Menu indices 0 to 3 are the press slots in handler order. quickMoveStack depends on this
        // order and on the output being index 3.
        m_38897_(new PressSlot(handler, 0, SCROLL_X, SCROLL_Y));
        m_38897_(new PressSlot(handler, 1, PLATE_X, PLATE_Y));
        m_38897_(new PressSlot(handler, 2, CATALYST_X, CATALYST_Y));
        m_38897_(new PressSlot(handler, 3, OUTPUT_X, OUTPUT_Y));

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 become menu indices 4 to 30. For example, row 1, col 2
                // is inventory 20, placed at x 71, y 168.
                m_38897_(new Slot(inv, col + row * 9 + 9,
                        INV_LEFT + col * SLOT_SIZE, INV_TOP + row * SLOT_SIZE));
            }
        }
        // Hotbar indices 0 to 8 become menu indices 31 to 39, giving 40 slots in all.
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inv, col, INV_LEFT + col * SLOT_SIZE, HOTBAR_Y));
        }

        m_38884_(data);
    }

    /** Press slot; placing and taking are blocked while the slot is locked. */
    private final class PressSlot extends SlotItemHandler {
        private final int pressSlot;

        PressSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
            this.pressSlot = index;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Placement needs both an unlocked slot and the press's per-slot acceptance rule.
            return !locked(pressSlot) && GlyphPressBlockEntity.accepts(pressSlot, stack);
        }

        @Override
        public boolean m_8010_(Player player) {
            // Taking is blocked by the lock alone, so a locked slot's contents cannot be picked
            // up.
            return !locked(pressSlot);
        }
    }

    public boolean locked(int slot) {
        // The server asks the press directly. The client approximates from the synced state and
        // keeps the output slot, index 3, free.
        if (press != null) {
            return press.locked(slot);
        }
        // Client side: every slot but the output is locked while processing.
        return slot != 3 && state() == GlyphPressBlockEntity.State.PROCESSING;
    }

    private final class ServerData implements ContainerData {
        @Override
        public int m_6413_(int index) {
            // Every read queries the live press. Plan-backed indices share the cached plan, so one
            // sync pass does not rebuild it once per index.
            return switch (index) {
                case D_PROGRESS -> press.progress();
                case D_DURATION -> press.duration();
                case D_SOURCE_LO -> low(press.getSource());
                case D_SOURCE_HI -> high(press.getSource());
                case D_CAPACITY_LO -> low(press.capacity());
                case D_CAPACITY_HI -> high(press.capacity());
                case D_STATE -> press.state().ordinal();
                case D_PAUSE -> press.pause().ordinal();
                case D_REASON -> plan().reason().ordinal();
                case D_TIER -> plan().tier();
                case D_SOURCE_COST_LO -> low(sourceCost());
                case D_SOURCE_COST_HI -> high(sourceCost());
                case D_CATALYSTS -> plan().terms() == null ? 0 : plan().terms().catalystCount();
                case D_KNOWN -> knownForPlayer();
                case D_RESERVED_LO -> low(press.reservedSource());
                case D_RESERVED_HI -> high(press.reservedSource());
                default -> 0;
            };
        }

        private int sourceCost() {
            // While a job runs, the cost fixed for that job is reported. Otherwise it reports the
            // current plan's cost, or zero when the plan has no terms.
            return press.working() ? press.jobSourceCost()
                    : plan().terms() == null ? 0 : plan().terms().sourceCost();
        }

        @Override
        public void m_8050_(int index, int value) {
            // Server-authoritative; client values never applied back.
        }

        @Override
        public int m_6499_() {
            return D_COUNT;
        }
    }

    private GlyphPressPlan plan() {
        long now = press.m_58904_() == null ? 0L : press.m_58904_().m_46467_();
        // Example: a plan cached at tick 100 is reused through tick 119 and rebuilt at tick 120
        // even if the revision is unchanged.
        if (cachedPlan == null || cachedRevision != press.revision()
                || now - cachedAt >= 20L) {
            cachedPlan = press.plan(player);
            cachedRevision = press.revision();
            cachedAt = now;
        }
        return cachedPlan;
    }

    /** 1 if the player knows the planned glyph, 0 if not, 2 if unknown. */
    private int knownForPlayer() {
        GlyphPressPlan plan = plan();
        // An unidentified plan reports 2 before any capability lookup.
        if (!plan.identified()) {
            return 2;
        }
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player).orElse(null);
        if (cap == null) {
            return 2;
        }
        // If the plan's glyph has no registered part, the result is also 2.
        return ImportedGlyphRegistrar.part(plan.definition().key())
                .map(part -> cap.knowsGlyph(part) ? 1 : 0)
                .orElse(2);
    }

    private static GlyphPressBlockEntity resolve(Inventory inv, BlockPos pos) {
        // Null when the position holds anything other than a Glyph Press block entity.
        return inv.f_35978_.m_9236_().m_7702_(pos) instanceof GlyphPressBlockEntity be ? be : null;
    }

    private static int low(int v) {
        // Example: 70000 splits into low 4464 and high 1. The unsigned shift in high() makes -1
        // split into 65535 and 65535.
        return v & 0xFFFF;
    }

    private static int high(int v) {
        return (v >>> 16) & 0xFFFF;
    }

    private int joined(int lo, int hi) {
        // Low 4464 and high 1 rejoin to 70000, and 65535 with 65535 rejoin to -1. Masking each
        // half stops a half read back as negative from spilling into the other half's bits.
        return (data.m_6413_(lo) & 0xFFFF) | ((data.m_6413_(hi) & 0xFFFF) << 16);
    }

    public UUID sessionId() {
        return sessionId;
    }

    public GlyphPressBlockEntity getBlockEntity() {
        return press;
    }

    public int data(int index) {
        return data.m_6413_(index);
    }

    public int progress() {
        return data.m_6413_(D_PROGRESS);
    }

    public int duration() {
        return data.m_6413_(D_DURATION);
    }

    public int source() {
        return joined(D_SOURCE_LO, D_SOURCE_HI);
    }

    public int capacity() {
        return joined(D_CAPACITY_LO, D_CAPACITY_HI);
    }

    public int sourceCost() {
        return joined(D_SOURCE_COST_LO, D_SOURCE_COST_HI);
    }

    public int reserved() {
        return joined(D_RESERVED_LO, D_RESERVED_HI);
    }

    public int catalysts() {
        return data.m_6413_(D_CATALYSTS);
    }

    public int tier() {
        return data.m_6413_(D_TIER);
    }

    public int known() {
        return data.m_6413_(D_KNOWN);
    }

    public GlyphPressBlockEntity.State state() {
        GlyphPressBlockEntity.State[] values = GlyphPressBlockEntity.State.values();
        int ordinal = data.m_6413_(D_STATE);
        // An ordinal outside the enum falls back to IDLE instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal]
                : GlyphPressBlockEntity.State.IDLE;
    }

    public GlyphPressBlockEntity.Pause pause() {
        GlyphPressBlockEntity.Pause[] values = GlyphPressBlockEntity.Pause.values();
        int ordinal = data.m_6413_(D_PAUSE);
        // An ordinal outside the enum falls back to NONE.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal]
                : GlyphPressBlockEntity.Pause.NONE;
    }

    public GlyphPressPlan.Reason reason() {
        return GlyphPressPlan.Reason.fromOrdinal(data.m_6413_(D_REASON));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Refuses while fewer than the 40 slots (4 press plus 36 player) exist.
        if (index < 0 || index >= f_38839_.size() || f_38839_.size() < 40) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        // Locked press slots cannot be shift-clicked out.
        if (slot == null || !slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        int pressSlots = 4;
        if (index < pressSlots) {
            // Press slots, including the output, move into menu indices 4 to 39 in reverse order,
            // so the hotbar end is tried first.
            if (!m_38903_(stack, pressSlots, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // While slot 0 is locked nothing is shift-clicked into the press. On the client that
            // holds for the whole processing state.
            if (locked(0)) {
                return ItemStack.f_41583_;
            }
            // Shift-click from the player inventory goes to the input slots only.
            if (!m_38903_(stack, 0, 3, false)) {
                return ItemStack.f_41583_;
            }
        }
        // The merge shrank stack in place. An emptied slot is cleared, otherwise setChanged
        // records the partial move.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // Returning the pre-move copy reports success. The empty stack from each early exit
        // reports that nothing moved.
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Checks, through the access built in the constructor, that the Glyph Press block is still
        // at the press position and that the player is near it.
        return AbstractContainerMenu.m_38889_(access, player, ModBlocksRegistry.GLYPH_PRESS.get());
    }
}
