package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphLiveSnapshot;
import com.selradex.arsnspells.glyph.behavior.LiveSpellFacts;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/** The browser's bridge to Minecraft, Forge and the glyph behaviour state. */
public final class BrowserPlatform {
    private BrowserPlatform() {}

    public static long generation() {
        return GlyphBehavior.generation();
    }

    /** True while the live glyph facts are not synced yet or still pending. */
    public static boolean pending() {
        // Any readiness other than NOT_SYNCED or PENDING counts as not pending.
        GlyphLiveSnapshot.Readiness state = GlyphBehavior.live().readiness();
        return state == GlyphLiveSnapshot.Readiness.NOT_SYNCED
                || state == GlyphLiveSnapshot.Readiness.PENDING;
    }

    /** Whether the import should be treated as on. Reads the server's broadcast {@code glyphs_enabled}
     *  once a snapshot has arrived, and the client's own config otherwise. */
    public static boolean enabled() {
        // Always false until the live state is READY.
        GlyphLiveSnapshot live = GlyphBehavior.live();
        return live.readiness() == GlyphLiveSnapshot.Readiness.READY
                && (live.received() ? live.glyphsEnabled() : AnsConfig.ironGlyphsEnabled());
    }

    /** Not pending and the part's glyph is currently available. */
    public static boolean available(ImportedIronEffect effect) {
        // Pending is checked first, so nothing is available before the live facts are synced.
        return !pending() && GlyphAvailability.status(effect.definition()).available();
    }

    /** The source mod's display name, falling back to the raw id when that mod isn't loaded. */
    public static String sourceName(String namespace) {
        return ModList.get().getModContainerById(namespace)
                .map(mod -> mod.getModInfo().getDisplayName())
                .orElse(namespace);
    }

    /** Snapshot a part into the model. */
    public static BrowserModel.Variant variant(ImportedIronEffect effect) {
        ImportedGlyphDefinition def = effect.definition();
        GlyphAvailability.Status status = GlyphAvailability.status(def);
        // The key is built from the spell id's namespace and path, joined by dots under "spell.".
        String name = Component.m_264568_("spell." + def.spell().m_135827_()
                + "." + def.spell().m_135815_(), def.spellName()).getString();
        // A null reason is what marks the variant available in the model.
        String reason = status.available() ? null : status.message(def).getString();
        // A below-minimum variant names this effect and its minimum level.
        if (status.reason() == GlyphAvailability.Reason.LEVEL_BELOW_MINIMUM) {
            reason = Component.m_237110_(status.reason().key(),
                    new Object[]{effect.displayName(), GlyphBehavior.facts(def).minLevel()}).getString();
        }
        LiveSpellFacts facts = GlyphBehavior.live().facts(def.spell());
        // The school is empty when the facts are missing, the spell is unregistered, or it has no
        // school.
        String school = facts != null && facts.registered() && facts.school() != null
                ? facts.school().toString() : "";
        return new BrowserModel.Variant(
                def.glyphId().toString(), def.spell().toString(), def.level(),
                name, effect.displayName().getString(),
                sourceName(def.spell().m_135827_()), school, GlyphAvailability.tier(def),
                reason, GlyphBehavior.requiresLearning(def));
    }

    public static Path favoritesPath() {
        // Resolved under Forge's config directory.
        return FMLPaths.CONFIGDIR.get().resolve("ars_n_spells/glyph_browser.json");
    }

    /** Opens the screen as a layer over the current one. */
    public static void push(Screen screen) {
        Minecraft.m_91087_().pushGuiLayer(screen);
    }

    public static void pop() {
        Minecraft.m_91087_().popGuiLayer();
    }

}
