package com.selradex.arsnspells.client.glyph;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The editor's browser model. Rebuilds the catalog whenever one of its inputs changes and rechecks
 * the caster's knowledge every ten ticks.
 */
public final class BrowserController {
    final ArsGlyphEditorHost host;
    private Map<ResourceLocation, AbstractSpellPart> knowledge = Map.of();
    private Map<String, ImportedIronEffect> parts = Map.of();
    private BrowserModel model = new BrowserModel(List.of());
    private List<?> draft = List.of();
    private GlyphFavorites preferences;
    private GlyphLibraryScreen panel;
    // A player/connection change means the panel's session state must be cleared.
    private Object player;
    private Object connection;
    private Object language;
    private DisplayMode mode;
    /**
     * Together with a null mode, this makes the first refresh normally rebuild.
     */
    private long generation = -1;
    private int tier;
    private int ticks;
    private int revision;
    private int catalogBuilds;
    private boolean creative;
    private boolean pending;
    /**
     * Revision starts at 0, so the first grouped search always counts matches.
     */
    private int searchRevision = -1;
    private String lastQuery = "";
    private int nativeMatches;

    public BrowserController(ArsGlyphEditorHost host) {
        this.host = host;
    }

    /** Refreshes every tick; the known parts are rescanned every tenth tick. */
    public void tick() {
        refresh(++ticks % 10 == 0);
    }

    int revision() { return revision; }
    int builds() { return catalogBuilds; }
    BrowserModel model() { return model; }
    boolean pending() { return pending; }
    int tier() { return tier; }
    ImportedIronEffect part(String id) { return parts.get(id); }

    GlyphFavorites preferences() {
        if (preferences == null) preferences = new GlyphFavorites(BrowserPlatform.favoritesPath());
        return preferences;
    }

    static Component tr(String key, Object... args) {
        return Component.m_237110_("ars_n_spells.browser." + key, args);
    }

    static Component amount(String unit, int count) {
        // Localized count noun, with a separate key for the singular.
        return tr(unit + (count == 1 ? "_one" : ""), count);
    }

    private void refresh(boolean checkKnowledge) {
        Minecraft mc = Minecraft.m_91087_();
        // Compared by identity. A new player object or a new connection each count as a new
        // session.
        boolean newPlayer = mc.f_91074_ != player || mc.m_91403_() != connection;
        if (newPlayer) {
            player = mc.f_91074_;
            connection = mc.m_91403_();
            // Search and paging state must not leak across players or servers.
            if (panel != null) panel.resetSession();
        }
        DisplayMode display = AnsClientConfig.mode();
        long accepted = BrowserPlatform.generation();
        Object translations = Language.m_128107_();
        int bookTier = host.browserBookTier();
        boolean creativeBook = host.browserCreative();
        // Any change in display mode, accepted generation, language, book tier or creative flag
        // forces a rebuild.
        boolean rebuild = newPlayer || mode != display || generation != accepted
                || language != translations || tier != bookTier || creative != creativeBook;
        if (rebuild || checkKnowledge) {
            // Compare the whole key set so both learning and removal trigger a rebuild.
            Map<ResourceLocation, AbstractSpellPart> current = new HashMap<>();
            // With no player, or once the editor no longer owns the book, knowledge becomes empty,
            // which empties the catalog on rebuild.
            if (player != null && host.browserOwnsBook()) {
                for (AbstractSpellPart part : host.browserKnowledge()) {
                    if (part != null) current.put(part.getRegistryName(), part);
                }
            }
            rebuild |= !current.keySet().equals(knowledge.keySet());
            knowledge = current;
        }
        if (rebuild) {
            mode = display;
            generation = accepted;
            language = translations;
            tier = bookTier;
            creative = creativeBook;
            // Pending is captured only here and governs rows and errors until the next rebuild.
            pending = BrowserPlatform.pending();
            // While live facts are pending the parts are tracked but no variants are built.
            ArrayList<BrowserModel.Variant> variants = new ArrayList<>();
            Map<String, ImportedIronEffect> effects = new HashMap<>();
            // HIDDEN leaves both the parts and the model empty. Non-imported parts are never
            // tracked here.
            if (mode != DisplayMode.HIDDEN) {
                for (AbstractSpellPart part : knowledge.values()) {
                    if (part instanceof ImportedIronEffect effect) {
                        effects.put(effect.getRegistryName().toString(), effect);
                        if (!pending) variants.add(BrowserPlatform.variant(effect));
                    }
                }
            }
            parts = effects;
            model = new BrowserModel(variants);
            catalogBuilds++;
            // Revision changes on every rebuild and draft change. The bookmark's cached match
            // count is keyed on it.
            revision++;
            host.browserRefreshPalette();
        }
        List<?> context = host.browserDraft();
        // A draft change only bumps the revision; it never rebuilds the catalog.
        if (!context.equals(draft)) {
            draft = context;
            revision++;
        }
    }

    /**
     * Palette visibility: an imported part is shown only in the flat mode and only while available;
     * other parts are always shown.
     */
    public boolean inPalette(AbstractSpellPart part) {
        if (part instanceof ImportedIronEffect effect) {
            DisplayMode display = AnsClientConfig.mode();
            return BrowserModel.inPalette(display, true,
                    display == DisplayMode.FLAT && BrowserPlatform.available(effect));
        }
        return true;
    }

    @Nullable
    public Component bookmark() {
        if (AnsClientConfig.mode() == DisplayMode.HIDDEN) return null;
        if (parts.isEmpty() && !BrowserPlatform.enabled()) return null;
        // In grouped mode an editor search that matches imported spells turns the bookmark into a search link.
        String query = host.browserQuery();
        // Uses the mode from the last rebuild, not the live config. Results are recounted only
        // when the revision or the query changed.
        if (mode == DisplayMode.GROUPED && query != null && !query.isBlank()) {
            if (searchRevision != revision || !lastQuery.equals(query)) {
                nativeMatches = model.rows(mode, pending,
                        new BrowserModel.Filters(BrowserModel.View.LEARNED, query, "", "", true),
                        Set.of(), tier).size();
                searchRevision = revision;
                lastQuery = query;
            }
            if (nativeMatches > 0) return tr("search_link", amount("spells", nativeMatches));
        }
        return tr("bookmark");
    }

    public void open() {
        refresh(true);
        // The refresh comes first, so the bookmark and book ownership reflect the current state
        // before a panel is opened.
        if (bookmark() == null || !host.browserOwnsBook()) return;
        if (panel == null) panel = new GlyphLibraryScreen(this);
        // A live search reopens the same results the bookmark advertised.
        if (mode == DisplayMode.GROUPED && searchRevision == revision && nativeMatches > 0
                && lastQuery.equals(host.browserQuery())) {
            panel.searchFromBook(lastQuery);
        }
        BrowserPlatform.push(panel);
    }

    List<BrowserModel.Row> rows(BrowserModel.Filters filters) {
        Set<String> favorites = filters.view() == BrowserModel.View.FAVORITES
                ? preferences().ids() : Set.of();
        return model.rows(mode, pending, filters, favorites, tier);
    }

    @Nullable
    Component error(String id) {
        // Checks run in a fixed order: book, pending, learned and still registered, variant,
        // availability, tier, then the editor's own check.
        if (!host.browserOwnsBook()) return tr("book_changed");
        // While pending the parts map holds no variants, so report waiting rather than unlearned.
        if (pending) return tr("waiting");
        ImportedIronEffect part = parts.get(id);
        // A registry entry that is a different instance means the tracked part is stale, so it
        // counts as unlearned.
        if (part == null || GlyphRegistry.getSpellpartMap().get(part.getRegistryName()) != part) {
            return tr("unlearned");
        }
        BrowserModel.Variant variant = model.variant(id);
        if (variant == null) return tr("unlearned");
        if (!variant.available()) return Component.m_237113_(variant.reason());
        if (variant.tier() > tier) return tr("requires_tier", variant.tier());
        return host.browserError(part);
    }

    /**
     * Revalidates the book and the variant, then hands the part to the editor. Returns the reason it
     * could not be added, or {@code null} on success.
     */
    @Nullable
    Component add(String id) {
        Minecraft mc = Minecraft.m_91087_();
        // The player and connection from the last refresh are compared before refresh(true)
        // overwrites them. Reversing the order would let a session change pass.
        if (player != mc.f_91074_ || connection != mc.m_91403_() || !host.browserOwnsBook()) {
            return tr("book_changed");
        }
        refresh(true);
        // After the refresh, HIDDEN means the parts map is empty.
        if (mode == DisplayMode.HIDDEN) return tr("unlearned");
        Component invalid = error(id);
        if (invalid != null) return invalid;
        host.browserInsert(parts.get(id));
        // Picks up the draft change caused by the insertion.
        refresh(false);
        return null;
    }
}
