package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.config.AnsConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Trims Ars' native glyph-knowledge bonus so that several learned imported
 * variants of one Iron's spell count once, unless the configured policy is
 * {@code native_per_variant}.
 */
public final class GlyphKnowledgeBonus {

	private GlyphKnowledgeBonus() {}

	/**
	 * {@code nativeBonus} reduced by the excess learned variants, never below 0.
	 *
	 * @return the native value untouched when the policy is not per-spell, the
	 *     player is null or carries no player cap, or the native value is already 0 or less
	 */
	public static int effective(Player player, int nativeBonus) {
		// Cheap checks come before the capability lookup.
		if (player == null || nativeBonus <= 0 || !perSpellPolicy()) {
			return nativeBonus;
		}
		IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player);
		if (cap == null) {
			return nativeBonus;
		}
		// Example: three learned variants of one spell and one of another give 4 keys and 2
		// spells, so the excess is 2. A native bonus of 5 becomes 3.
		return Math.max(0, nativeBonus - excessVariants(cap.getKnownGlyphs()));
	}

	/**
	 * Learned imported glyphs beyond the first of each Iron spell, counted
	 * from the learned parts.
	 */
	public static int excessVariants(Collection<AbstractSpellPart> known) {
		List<ImportedGlyphKey> keys = new ArrayList<>();
		for (AbstractSpellPart part : known) {
			if (part instanceof ImportedIronEffect ironEffect) {
				keys.add(ironEffect.key());
			}
		}
		return excessVariantKeys(keys);
	}

	/**
	 * The same count, from glyph keys: distinct keys minus distinct Iron spells.
	 */
	public static int excessVariantKeys(Collection<ImportedGlyphKey> known) {
		// Duplicate keys collapse first, so learning the same variant twice adds no excess.
		Set<ImportedGlyphKey> distinct = new HashSet<>(known);
		Set<ResourceLocation> spells = new HashSet<>();
		for (ImportedGlyphKey key : distinct) {
			spells.add(key.ironSpellId());
		}
		return distinct.size() - spells.size();
	}

	/**
	 * An unloaded config reads as per-spell.
	 */
	static boolean perSpellPolicy() {
		try {
			return !"native_per_variant".equals(AnsConfig.IRON_GLYPH_MANA_BONUS_POLICY.get());
		} catch (IllegalStateException configNotLoaded) {
			return true;
		}
	}
}
