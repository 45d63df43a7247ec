package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.catalog.SpellInventoryEntry;
import com.selradex.arsnspells.glyph.recipe.ScrollReading;
import com.selradex.arsnspells.glyph.runtime.GlyphChannel;
import com.selradex.arsnspells.glyph.runtime.GlyphCharge;
import com.selradex.arsnspells.glyph.runtime.GlyphRequest;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

/**
 * Null object installed when the optional Iron's Spellbooks jar is
 * absent. Every member answers its neutral value, {@link #available()} is
 * {@code false}, and no code path here names {@code io.redspace.ironsspellbooks}.
 */
public final class AbsentIronGlyphBridge implements IronGlyphBridge {

	/**
	 * The one shared instance; the constructor is private.
	 */
	public static final AbsentIronGlyphBridge INSTANCE = new AbsentIronGlyphBridge();

	private AbsentIronGlyphBridge() {}

	@Override
	public boolean available() {
		return false;
	}

	@Override
	public List<SpellInventoryEntry> inventory() {
		return List.of();
	}

	@Override
	public int levelFor(ResourceLocation spellId, int level, ServerPlayer player) {
		// Without Irons nothing changes the level, so the given value stands.
		return level;
	}

	@Override
	public GlyphBehaviorSnapshot.LiveSpell liveSpell(ResourceLocation spellId, int registeredMax) {
		// No live spell data without Irons.
		return null;
	}

	@Override
	public boolean hasLearned(ServerPlayer player, ResourceLocation spellId) {
		return false;
	}

	/**
	 * Every refusal in this class carries this one translation key.
	 */
	private static net.minecraft.network.chat.Component absent() {
		return net.minecraft.network.chat.Component.translatable(
				"ars_n_spells.glyph.dormant.irons_absent");
	}

	// Every native cast is refused while Irons is absent.
	@Override
	public net.minecraft.network.chat.Component nativeRefusal(ServerPlayer player,
	        ResourceLocation spellId, boolean checkCooldown) {
		return absent();
	}

	@Override
	public boolean hasPendingRecast(ServerPlayer player, ResourceLocation spellId) {
		return false;
	}

	// Neutral defaults: nothing can be cast without Irons.
	@Override
	public int manaCost(ResourceLocation spellId, int level) {
		return 0;
	}

	@Override
	public boolean chargesMana(ServerPlayer player) {
		// No cast path here gets as far as payment: execute refuses, and startCharge and
		// startChannel return null.
		return true;
	}

	@Override
	public int effectiveCastTime(ResourceLocation spellId, int level, ServerPlayer player) {
		return 0;
	}

	@Override
	public boolean interruptsCharge(ResourceLocation spellId, ServerPlayer player,
			net.minecraft.world.damagesource.DamageSource source) {
		return false;
	}

	@Override
	public GlyphCharge startCharge(GlyphRequest request, int ticks,
			net.minecraft.network.chat.Component[] refusalOut) {
		// refusalOut is an out-parameter and needs at least one slot. Slot 0 carries the reason
		// that goes with the null charge.
		refusalOut[0] = absent();
		return null;
	}

	@Override
	public ExecutionResult execute(GlyphRequest request, PaymentGate gate) {
		return ExecutionResult.refused(absent());
	}

	@Override
	public GlyphChannel startChannel(GlyphRequest request, int extraPulses, PaymentGate gate,
			PulseGate pulses) {
		// Returns null without a refusal and never touches either gate.
		return null;
	}

	@Override
	public ScrollReading readScroll(ItemStack stack) {
		// An empty stack reads as empty; anything else cannot be read without Irons.
		return stack.isEmpty() ? ScrollReading.EMPTY : ScrollReading.IRONS_ABSENT;
	}

	@Override
	public boolean isScrollItem(ItemStack stack) {
		return false;
	}

	@Override
	public ItemStack scrollStack(ResourceLocation spellId, int level) {
		// No scroll can be built, so callers get the empty stack.
		return ItemStack.EMPTY;
	}

	@Override
	public int schoolColor(ResourceLocation spellId) {
		// Fallback colour used when the optional jar is absent.
		return 0x9B6BD6;
	}

}
