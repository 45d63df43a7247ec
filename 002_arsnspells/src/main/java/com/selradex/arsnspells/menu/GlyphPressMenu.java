/*
 * Links a glyph press block entity's four machine slots with the player's 27 main inventory slots
 * and 9 hotbar slots, and mirrors press status to the client through an 18-entry container data
 * store. On the server, ServerData computes each entry on demand from the press, its running job
 * and a plan cached for the viewing player. On the client, a SimpleContainerData of the same size
 * receives the synced values, and the accessors decode them. Values wider than 16 bits are split
 * into low and high halves across two consecutive indices. Shift-click moves stacks out of the
 * machine slots into the player inventory, and from the player inventory only into the one input
 * slot that matches the item.
 */
package com.selradex.arsnspells.menu;

import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.block.GlyphPressJob;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModMenus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

public class GlyphPressMenu extends AbstractContainerMenu {
   public static final int GUI_WIDTH = 232;
   public static final int GUI_HEIGHT = 232;
   public static final int SLOT_SIZE = 18;
   public static final int INPUT_X = 8;
   public static final int SCROLL_Y = 22;
   public static final int PLATE_Y = 48;
   public static final int CATALYST_X = 28;
   public static final int CATALYST_Y = 48;
   public static final int OUTPUT_X = 82;
   public static final int OUTPUT_Y = 48;
   public static final int INV_LEFT = 35;
   public static final int INV_TOP = 150;
   public static final int HOTBAR_Y = 208;
   /**
    * Each wide value takes two indices (progress 2-3, ticks 4-5, free 6-7, capacity 8-9, need
    * 10-11, reserved 12-13), so these constants step by two; the single-entry ones follow, and
    * D_COUNT is the total number of entries.
    */
   public static final int D_STATE = 0;
   public static final int D_REASON = 1;
   public static final int D_PROGRESS = 2;
   public static final int D_TICKS = 4;
   public static final int D_FREE = 6;
   public static final int D_CAPACITY = 8;
   public static final int D_NEED = 10;
   public static final int D_RESERVED = 12;
   public static final int D_PHASE = 14;
   public static final int D_KNOWN = 15;
   public static final int D_GEMS = 16;
   public static final int D_TIER = 17;
   public static final int D_COUNT = 18;
   private final UUID sessionId;
   @Nullable
   private final GlyphPressBlockEntity press;
   private final ContainerLevelAccess access;
   private final ContainerData data;

   /**
    * Reads the block position and then the session UUID, so the opener must write them in that
    * order; if no press is found at that position, the menu has only the 36 player slots.
    */
   public GlyphPressMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
      this(id, inv, resolve(inv, buf.readBlockPos()), buf.readUUID());
   }

   public GlyphPressMenu(int id, Inventory inv, @Nullable GlyphPressBlockEntity press, UUID sessionId) {
      super(ModMenus.GLYPH_PRESS.get(), id);
      this.sessionId = sessionId;
      this.press = press;
      this.access = press != null && press.getLevel() != null
         ? ContainerLevelAccess.create(press.getLevel(), press.getBlockPos())
         : ContainerLevelAccess.NULL;
      // The computed store is used only for a press in a server level viewed by a ServerPlayer;
      // otherwise the plain store starts at zeros and is filled by sync.
      boolean server = press != null && press.getLevel() != null && !press.getLevel().isClientSide && inv.player instanceof ServerPlayer;
      this.data = server ? new GlyphPressMenu.ServerData(press, (ServerPlayer)inv.player) : new SimpleContainerData(D_COUNT);
      // Slot order matters to quickMoveStack: 0 scroll, 1 plate, 2 catalyst, 3 output, then player
      // slots from index 4.
      if (press != null) {
         this.addSlot(new GlyphPressMenu.InputSlot(press, 0, INPUT_X, SCROLL_Y));
         this.addSlot(new GlyphPressMenu.InputSlot(press, 1, INPUT_X, PLATE_Y));
         this.addSlot(new GlyphPressMenu.InputSlot(press, 2, CATALYST_X, CATALYST_Y));
         // The output slot accepts no placement, and any change to it is reported back to the
         // press.
         this.addSlot(new SlotItemHandler(press.getItems(), 3, OUTPUT_X, OUTPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
               return false;
            }

            @Override
            public void setChanged() {
               super.setChanged();
               press.inventoryChangedInPlace();
            }
         });
      }

      // Main inventory indices start at 9; for example, row 1, column 2 is inventory slot 20,
      // drawn at x 35 + 36 = 71, y 150 + 18 = 168.
      for (int row = 0; row < 3; row++) {
         for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inv, col + row * 9 + 9, INV_LEFT + col * SLOT_SIZE, INV_TOP + row * SLOT_SIZE));
         }
      }

      // Hotbar slots use inventory indices 0-8 on their own row below the main grid.
      for (int col = 0; col < 9; col++) {
         this.addSlot(new Slot(inv, col, INV_LEFT + col * SLOT_SIZE, HOTBAR_Y));
      }

      // Registers all D_COUNT entries for syncing, whichever store was chosen.
      this.addDataSlots(this.data);
   }

   @Nullable
   private static GlyphPressBlockEntity resolve(Inventory inv, BlockPos pos) {
      // Yields null when the position holds no block entity or one of another type.
      return inv.player.level().getBlockEntity(pos) instanceof GlyphPressBlockEntity press ? press : null;
   }

   public UUID sessionId() {
      return this.sessionId;
   }

   @Nullable
   public GlyphPressBlockEntity press() {
      return this.press;
   }

   public int value(int index) {
      return this.data.get(index);
   }

   // Joins a value that was synced as two 16-bit halves (low at index, high at index + 1).
   public int wide(int index) {
      // For example, 100000 syncs as low 34464 (0x86A0) and high 1, and this rebuilds 100000;
      // masking reads each half as unsigned.
      return this.data.get(index) & 0xFFFF | (this.data.get(index + 1) & 0xFFFF) << 16;
   }

   public GlyphPressBlockEntity.State state() {
      GlyphPressBlockEntity.State[] values = GlyphPressBlockEntity.State.values();
      int i = this.data.get(D_STATE);
      // A negative or too-large ordinal falls back to IDLE instead of throwing.
      return i >= 0 && i < values.length ? values[i] : GlyphPressBlockEntity.State.IDLE;
   }

   public GlyphPressPlan.Reason reason() {
      return GlyphPressPlan.Reason.byOrdinal(this.data.get(D_REASON));
   }

   public GlyphPressBlockEntity.Phase phase() {
      GlyphPressBlockEntity.Phase[] values = GlyphPressBlockEntity.Phase.values();
      int i = this.data.get(D_PHASE);
      return i >= 0 && i < values.length ? values[i] : GlyphPressBlockEntity.Phase.NONE;
   }

   public ItemStack quickMoveStack(Player player, int index) {
      // Counts the four press slots; the size check requires all 36 player slots to be present
      // after them, which only holds when a press exists.
      int machine = 4;
      if (this.press != null && this.slots.size() >= machine + 36 && index >= 0 && index < this.slots.size()) {
         Slot slot = this.slots.get(index);
         if (slot.hasItem() && slot.mayPickup(player)) {
            ItemStack stack = slot.getItem();
            ItemStack result = stack.copy();
            if (index < machine) {
               // Fills the player range in reverse, so the hotbar end is tried first.
               if (!this.moveItemStackTo(stack, machine, this.slots.size(), true)) {
                  return ItemStack.EMPTY;
               }
            } else {
               // A player stack may go only to the input slot that matches it; no match, a locked
               // slot or a full target leaves the stack where it is.
               int target = this.targetSlot(stack);
               if (target < 0 || this.press.locked(target) || !this.moveItemStackTo(stack, target, target + 1, false)) {
                  return ItemStack.EMPTY;
               }
            }

            // Clears the source slot once it is emptied; otherwise it only signals the change.
            if (stack.isEmpty()) {
               slot.set(ItemStack.EMPTY);
            } else {
               slot.setChanged();
            }

            return result;
         } else {
            return ItemStack.EMPTY;
         }
      } else {
         return ItemStack.EMPTY;
      }
   }

   private int targetSlot(ItemStack stack) {
      // The checks run in order, so an item that is both a scroll and a plate goes to the scroll
      // slot.
      if (IronGlyphBridges.get().isScrollItem(stack)) {
         return 0;
      } else if (GlyphPressBlockEntity.isPlate(stack)) {
         return 1;
      } else {
         return GlyphPressBlockEntity.isCatalyst(stack) ? 2 : -1;
      }
   }

   public boolean stillValid(Player player) {
      // Fails once the block at the press position is no longer a glyph press or the player has
      // moved too far away.
      return AbstractContainerMenu.stillValid(this.access, player, ModBlocksRegistry.GLYPH_PRESS.get());
   }

   /**
    * Blocks taking items out while the press reports the slot as locked, and reports every change
    * back to the press.
    */
   private static final class InputSlot extends SlotItemHandler {
      private final GlyphPressBlockEntity press;

      InputSlot(GlyphPressBlockEntity press, int index, int x, int y) {
         super(press.getItems(), index, x, y);
         this.press = press;
      }

      @Override
      public boolean mayPickup(Player player) {
         return !this.press.locked(this.getSlotIndex()) && super.mayPickup(player);
      }

      @Override
      public void setChanged() {
         super.setChanged();
         this.press.inventoryChangedInPlace();
      }
   }

   private static final class ServerData implements ContainerData {
      private final GlyphPressBlockEntity press;
      private final ServerPlayer viewer;
      /**
       * The MIN_VALUE sentinels and the null plan force a full plan on the first get.
       */
      private int plannedRevision = Integer.MIN_VALUE;
      private int plannedGeneration = Integer.MIN_VALUE;
      private GlyphPressPlan.Plan plan;
      private boolean known;

      ServerData(GlyphPressBlockEntity press, ServerPlayer viewer) {
         this.press = press;
         this.viewer = viewer;
      }

      /**
       * Recomputes the plan only when the press revision or the global behavior generation
       * changes, and then also refreshes whether the viewer already knows the glyph; known is
       * false when the plan has no key, no effect is found for it, or the player has no data
       * capability.
       */
      private GlyphPressPlan.Plan plan() {
         int generation = GlyphBehavior.current().generation();
         if (this.plan == null || this.plannedRevision != this.press.revision() || this.plannedGeneration != generation) {
            this.plan = this.press.plan(this.viewer);
            this.plannedRevision = this.press.revision();
            this.plannedGeneration = generation;
            ImportedIronEffect effect = this.plan.key() == null ? null : ImportedGlyphRegistration.effect(this.plan.key());
            ANPlayerDataCap cap = effect == null ? null : CapabilityRegistry.getPlayerDataCap(this.viewer);
            this.known = cap != null && cap.knowsGlyph(effect);
         }

         return this.plan;
      }

      @Override
      public int get(int index) {
         // Every index calls plan(), but the cache keeps this cheap until the press or the
         // behaviors change.
         GlyphPressJob job = this.press.job();
         GlyphPressPlan.Plan plan = this.plan();
         VariantBehavior behavior = plan.behavior();
         return switch (index) {
            case D_STATE -> this.press.state().ordinal();
            // While a job runs, the reason is always BUSY, whatever the plan says.
            case D_REASON -> job != null ? GlyphPressPlan.Reason.BUSY.ordinal() : plan.reason().ordinal();
            // The low half is masked to 16 bits and the high half uses an unsigned shift; for
            // example, 70000 is sent as 4464 and 1.
            case D_PROGRESS -> this.press.progress() & 65535;
            case D_PROGRESS + 1 -> this.press.progress() >>> 16;
            case D_TICKS -> ticks(job, behavior) & 65535;
            case D_TICKS + 1 -> ticks(job, behavior) >>> 16;
            case D_FREE -> this.press.freeSource() & 65535;
            case D_FREE + 1 -> this.press.freeSource() >>> 16;
            case D_CAPACITY -> this.press.sourceCapacity() & 65535;
            case D_CAPACITY + 1 -> this.press.sourceCapacity() >>> 16;
            case D_NEED -> need(job, behavior) & 65535;
            case D_NEED + 1 -> need(job, behavior) >>> 16;
            case D_RESERVED -> this.press.reservedSource() & 65535;
            case D_RESERVED + 1 -> this.press.reservedSource() >>> 16;
            case D_PHASE -> this.press.phase().ordinal();
            case D_KNOWN -> this.known ? 1 : 0;
            // Gems and tier each use a single entry; they come from the running job if there is
            // one, otherwise from the plan's behavior, and are 0 when there is neither.
            case D_GEMS -> job != null ? job.gems() : (behavior == null ? 0 : behavior.pressGems());
            case D_TIER -> job != null ? job.tier() : (behavior == null ? 0 : behavior.tier());
            default -> 0;
         };
      }

      /**
       * Like need, this prefers the running job's figure over the planned behavior's figure.
       */
      private static int ticks(@Nullable GlyphPressJob job, @Nullable VariantBehavior behavior) {
         return job != null ? job.ticks() : (behavior == null ? 0 : behavior.pressTicks());
      }

      private static int need(@Nullable GlyphPressJob job, @Nullable VariantBehavior behavior) {
         return job != null ? job.source() : (behavior == null ? 0 : behavior.pressSource());
      }

      @Override
      public void set(int index, int value) {
      }

      @Override
      public int getCount() {
         // This must match the client store size.
         return D_COUNT;
      }
   }
}
