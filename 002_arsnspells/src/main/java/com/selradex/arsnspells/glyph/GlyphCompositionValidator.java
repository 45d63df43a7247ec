package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Reports imported glyphs that cannot act in the recipe that carries them, as
 * validation errors against their own positions.
 *
 * <p>A dormant import is reported while its variant is dormant, naming the
 * reason from the behaviour catalog.
 *
 * <p>An available import is checked against the Ars form it is attached to,
 * its placement (final-effect-only entries must be the last effect) and the
 * configured maximum number of imported effects.
 */
public final class GlyphCompositionValidator implements ISpellValidator {

	public static final GlyphCompositionValidator INSTANCE = new GlyphCompositionValidator();
	/**
	 * Registry ids of the two Ars forms that formRefusal treats specially.
	 */
	static final String SELF = "ars_nouveau:glyph_self";
	static final String UNDERFOOT = "ars_nouveau:glyph_underfoot";

	private GlyphCompositionValidator() {}

	/**
	 * Walks the part list, which preserves where each part sits, so a
	 * placement problem can be pointed at.
	 */
	@Override
	public List<SpellValidationError> validate(List<AbstractSpellPart> recipe) {
		List<SpellValidationError> errors = new ArrayList<>();
		if (recipe == null || recipe.isEmpty()) {
			return errors;
		}
		GlyphBehaviorSnapshot snapshot = null;
		// The form is the part at slot 0; when that slot holds no form, the
		// form checks are skipped.
		String form = recipe.get(0) instanceof AbstractCastMethod method
				? method.getRegistryName().toString() : null;
		int imported = 0;
		int lastEffect = -1;
		// A first pass records the index of the last effect before any import is checked. This
		// lets must_be_last judge an import against effects that come after it.
		for (int i = 0; i < recipe.size(); i++) {
			if (recipe.get(i) instanceof AbstractEffect) {
				lastEffect = i;
			}
		}
		for (int i = 0; i < recipe.size(); i++) {
			if (!(recipe.get(i) instanceof ImportedIronEffect effect)) {
				continue;
			}
			// Loaded once, and only when an imported glyph is present.
			if (snapshot == null) {
				snapshot = GlyphBehavior.current();
			}
			// Counted before the dormancy check, so dormant imports also use up the cap. Example
			// with a cap of 2 and three imports: only the third is reported as too_many.
			imported++;
			VariantBehavior below = snapshot.variant(effect.key());
			if (!below.available()) {
				errors.add(new Error(i, effect, "dormant", effect.spellName(),
						Component.translatable(below.dormancy().translationKey())));
				// A dormant import gets only the dormant finding; its form and placement are not
				// checked.
				continue;
			}
			// One import can collect several findings at the same position.
			String refusal = formRefusal(effect.entry(), form, snapshot.selfOnly(effect.entry().spellId()));
			if (refusal != null) {
				errors.add(new Error(i, effect, refusal, effect.spellName()));
			}
			if (effect.entry().finalEffectOnly() && i != lastEffect) {
				errors.add(new Error(i, effect, "must_be_last", effect.spellName()));
			}
			if (imported > snapshot.settings().maxImportedEffects()) {
				errors.add(new Error(i, effect, "too_many", Component.literal(
						Integer.toString(snapshot.settings().maxImportedEffects()))));
			}
		}
		return errors;
	}

	/**
	 * The lang key suffix for an entry that cannot execute under this form, or
	 * {@code null} when it can.
	 *
	 * <p>{@code POSITION} and {@code ANY} execute under every form.
	 */
	@Nullable
	static String formRefusal(CatalogEntry entry, @Nullable String formId, boolean selfOnlyByPack) {
		// With no form in slot 0 there is nothing to check against.
		if (formId == null) {
			return null;
		}
		boolean self = "ars_nouveau:glyph_self".equals(formId);
		boolean underfoot = "ars_nouveau:glyph_underfoot".equals(formId);
		// A pack's self-only flag is checked before the catalog target and refuses every form
		// except self.
		if (selfOnlyByPack && !self) {
			return "self_only";
		}
		return switch (entry.target()) {
			case SELF -> self ? null : "self_only";
			// Underfoot is a point, so it lands for an entity-or-self variant
			// and not for an entity-targeted one: it must hit something.
			case ENTITY -> self || underfoot ? "living_target" : null;
			case ENTITY_OR_SELF -> null;
			// A block-targeted entry is refused only under self; underfoot gives it a block.
			case BLOCK -> self ? "block_target" : null;
			case POSITION, ANY -> null;
		};
	}

	/**
	 * One finding against one position, translated from
	 * {@code ars_n_spells.glyph.validation.<code>}.
	 */
	static final class Error implements SpellValidationError {

		private final int position;
		private final AbstractSpellPart part;
		private final String code;
		private final Object[] args;

		Error(int position, AbstractSpellPart part, String code, Object... args) {
			this.position = position;
			this.part = part;
			this.code = code;
			this.args = args;
		}

		public String code() {
			return code;
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Nullable
		public AbstractSpellPart getSpellPart() {
			return part;
		}

		@Override
		public MutableComponent makeTextComponentExisting() {
			return Component.translatable("ars_n_spells.glyph.validation." + code, args);
		}

		@Override
		public MutableComponent makeTextComponentAdding() {
			// Gives the same message as makeTextComponentExisting.
			return Component.translatable("ars_n_spells.glyph.validation." + code, args);
		}
	}
}
