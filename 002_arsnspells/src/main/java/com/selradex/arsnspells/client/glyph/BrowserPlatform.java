/*
 * Reads the current glyph behavior snapshot and mod list to decide whether imported Iron glyphs
 * are pending, enabled or available, and turns each one into a `BrowserModel.Variant` with a
 * localized reason when it is dormant. It also supplies the favorites file location, mod display
 * names and the push and pop helpers for GUI layers. The class is static only; the one piece of
 * shared state is the cached result of `enabled`, which is keyed by snapshot identity.
 */
package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.extensions.IMinecraftExtension;

public final class BrowserPlatform {

    /**
     * Snapshot whose variants produced `enabledAtGeneration`; a different snapshot object causes
     * the scan to run again.
     */
    private static GlyphBehaviorSnapshot enabledSnapshot;
    private static boolean enabledAtGeneration;

    private BrowserPlatform() {}

    public static boolean available(ImportedIronEffect effect) {
        return !pending() && effect != null && effect.behavior().available();
    }

    public static long generation() {
        return GlyphBehavior.current().generation();
    }

    public static boolean pending() {
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        // A generation of zero or below means no snapshot has been accepted yet.
        return snapshot.generation() <= 0 || snapshot.ironsConfigPending();
    }

    /**
     * True when any imported variant is available in the current snapshot; the result is
     * cached per snapshot.
     */
    public static boolean enabled() {
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        // These early returns leave the cache untouched, so a later call on the same snapshot
        // still reuses the earlier scan.
        if (pending() || !snapshot.settings().glyphsEnabled()
                || !ModList.get().isLoaded("irons_spellbooks"))
            return false;
        if (enabledSnapshot != snapshot) {
            enabledSnapshot = snapshot;
            enabledAtGeneration = ImportedGlyphRegistration.effects().values().stream()
                    .anyMatch(effect -> snapshot.variant(effect.key()).available());
        }
        return enabledAtGeneration;
    }

    public static BrowserModel.Variant variant(ImportedIronEffect effect) {
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        VariantBehavior behavior = snapshot.variant(effect.key());
        GlyphBehaviorSnapshot.SpellFacts facts = snapshot.spell(effect.key().ironSpellId());
        // The reason is null for available variants and a localized explanation for dormant ones.
        String reason = behavior.available() ? null : dormantReason(effect, snapshot, behavior);
        // The school is shown only for dormancies where the spell is present and synced, and only
        // once the snapshot has settled and reports a school; otherwise it is "".
        boolean live = switch (behavior.dormancy()) {
            case IRONS_ABSENT, SPELL_NOT_REGISTERED, PACKAGE_MISSING, NOT_SYNCED -> false;
            default -> !pending() && facts != null && facts.school() != null;
        };
        String school = live ? facts.school().toString() : "";
        // Live server facts take priority; the imported entry's own setting is the fallback when
        // the server has none for this spell.
        boolean requiresLearning = facts != null ? facts.requiresLearning()
                : effect.entry().requiresLearning();
        return new BrowserModel.Variant(
                effect.getRegistryName().toString(), effect.key().ironSpellId().toString(),
                effect.key().baseLevel(), effect.spellName().getString(), effect.getLocaleName(),
                sourceName(effect.key().ironSpellId().getNamespace()), school,
                behavior.tier(), reason, requiresLearning);
    }

    private static String dormantReason(ImportedIronEffect effect,
            GlyphBehaviorSnapshot snapshot, VariantBehavior behavior) {
        Dormancy dormancy = behavior.dormancy();
        String source = sourceName(effect.key().ironSpellId().getNamespace());
        String spell = effect.spellName().getString();
        return switch (dormancy) {
            // The two missing cases pass their arguments in opposite orders: source then spell for
            // source_absent, and spell then source for spell_missing.
            case IRONS_ABSENT -> Component.translatable(
                    "ars_n_spells.browser.reason.source_absent", source, spell).getString();
            case SPELL_NOT_REGISTERED -> Component.translatable(
                    "ars_n_spells.browser.reason.spell_missing", spell, source).getString();
            case LEVEL_ABOVE_SERVER_MAX -> {
                var facts = snapshot.spell(effect.key().ironSpellId());
                // Uses the server's live maximum when the spell's facts are known, otherwise the
                // imported entry's configured maximum.
                int max = facts == null ? effect.entry().maxLevel() : facts.liveMax();
                yield Component.translatable("ars_n_spells.browser.reason.above_max",
                        effect.key().baseLevel(), max).getString();
            }
            case LEVEL_BELOW_SERVER_MIN -> {
                var facts = snapshot.spell(effect.key().ironSpellId());
                int min = facts == null ? effect.entry().minLevel() : facts.liveMin();
                yield Component.translatable("ars_n_spells.browser.reason.below_min",
                        effect.key().baseLevel(), min).getString();
            }
            default -> Component.translatable(dormancy.translationKey()).getString();
        };
    }

    public static String sourceName(String namespace) {
        // Falls back to the raw namespace when no loaded mod has that id.
        return ModList.get().getModContainerById(namespace)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(namespace);
    }

    public static Path favoritesPath() {
        // Resolves to `ars_n_spells/glyph_browser.json` inside the loader's config directory.
        return FMLPaths.CONFIGDIR.get().resolve("ars_n_spells").resolve("glyph_browser.json");
    }

    public static void push(Screen screen) {
        ((IMinecraftExtension) Minecraft.getInstance()).pushGuiLayer(screen);
    }

    public static void pop() {
        ((IMinecraftExtension) Minecraft.getInstance()).popGuiLayer();
    }
}
