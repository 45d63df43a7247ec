/*
 * Tracks the client player, connection, display mode, behavior generation, language, book tier,
 * creative flag and learned glyphs, and rebuilds the browser catalog whenever any of them changes.
 * `tick` and the public entry points all go through `refresh`, which swaps in a new `BrowserModel`
 * and imported-effect map and bumps `revision`. `revision` also rises when the host's draft
 * changes, and `bookmark` uses it to tell when its cached search count is stale. `open` and `add`
 * refresh synchronously before acting, so they never validate against a catalog from an older
 * tick.
 */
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

/** Thin state machine around BrowserModel for the glyph editor. */
public final class BrowserController {
    final ArsGlyphEditorHost host;

    /**
     * Learned parts keyed by registry name; replaced wholesale and compared only by key set, so
     * the same keys with different instances do not force a rebuild.
     */
    private Map<ResourceLocation, AbstractSpellPart> knowledge = Map.of();
    private Map<String, ImportedIronEffect> parts = Map.of();
    private BrowserModel model = new BrowserModel(List.of());
    private List<?> draft = List.of();
    private GlyphFavorites preferences;
    private GlyphLibraryScreen panel;
    private Object player;
    private Object connection;
    private Object language;
    private DisplayMode mode;
    /**
     * Starts at -1 and `mode` starts null, so the first refresh always rebuilds.
     */
    private long generation = -1;
    private int tier;
    private int ticks;
    private int revision, catalogBuilds;
    private boolean creative;
    private boolean pending;
    /**
     * Search cache: `nativeMatches` is valid only while `searchRevision` equals `revision` and
     * `lastQuery` equals the host query.
     */
    private int searchRevision = -1;
    private String lastQuery = "";
    private int nativeMatches;

    public BrowserController(ArsGlyphEditorHost host) { this.host = host; }

    /**
     * Knowledge is rescanned every tenth tick (ticks 10, 20, ...); the cheaper change checks run
     * on every tick.
     */
    public void tick() { refresh(++ticks % 10 == 0); }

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
        return Component.translatable("ars_n_spells.browser." + key, args);
    }

    /**
     * Picks the singular key only for exactly one: amount("spells", 1) uses
     * "ars_n_spells.browser.spells_one", and amount("spells", 3) uses
     * "ars_n_spells.browser.spells".
     */
    static Component amount(String unit, int count) {
        return tr(unit + (count == 1 ? "_one" : ""), count);
    }

    private void refresh(boolean checkKnowledge) {
        Minecraft mc = Minecraft.getInstance();
        // Compared by reference, so a new player object or a reconnect counts as a new session
        // even for the same account.
        boolean newPlayer = mc.player != player || mc.getConnection() != connection;
        if (newPlayer) {
            player = mc.player;
            connection = mc.getConnection();
            if (panel != null) panel.resetSession();
        }
        var display = AnsClientConfig.mode();
        long accepted = BrowserPlatform.generation();
        var translations = Language.getInstance();
        int bookTier = host.browserBookTier();
        boolean creativeBook = host.browserCreative();
        // Any change in these snapshot inputs forces a full catalog rebuild.
        boolean rebuild = newPlayer || mode != display || generation != accepted
                || language != translations
                || tier != bookTier || creative != creativeBook;
        if (rebuild || checkKnowledge) {
            var current = new HashMap<ResourceLocation, AbstractSpellPart>();
            // Only read knowledge from a book the current player holds.
            if (player != null && host.browserOwnsBook()) {
                for (var part : host.browserKnowledge()) if (part != null) current.put(part.getRegistryName(), part);
            }
            // A learned glyph added or removed also forces a rebuild, even when `checkKnowledge`
            // alone triggered the scan.
            rebuild |= !current.keySet().equals(knowledge.keySet());
            knowledge = current;
        }
        if (rebuild) {
            mode = display;
            generation = accepted;
            language = translations;
            tier = bookTier;
            creative = creativeBook;
            // While the behavior snapshot is pending, effects are still recorded but no variants
            // are built, so the model stays empty.
            pending = BrowserPlatform.pending();
            var variants = new ArrayList<BrowserModel.Variant>();
            var effects = new HashMap<String, ImportedIronEffect>();
            // In HIDDEN mode both the effect map and the model end up empty.
            if (mode != DisplayMode.HIDDEN) {
                for (var part : knowledge.values()) {
                    if (part instanceof ImportedIronEffect effect) {
                        effects.put(effect.getRegistryName().toString(), effect);
                        if (!pending) variants.add(BrowserPlatform.variant(effect));
                    }
                }
            }
            parts = effects;
            model = new BrowserModel(variants);
            catalogBuilds++; revision++;
            // The host palette is redrawn only after a rebuild, not on draft changes.
            host.browserRefreshPalette();
        }
        List<?> context = host.browserDraft();
        // A changed draft invalidates the search cache without rebuilding the catalog.
        if (!context.equals(draft)) { draft = context; revision++; }
    }

    /** Imported Iron glyphs are gated by display mode and availability; other parts always show. */
    public boolean inPalette(AbstractSpellPart part) {
        if (part instanceof ImportedIronEffect effect) {
            var display = AnsClientConfig.mode();
            // The availability flag is passed only in FLAT mode; other modes always pass false
            // there.
            return BrowserModel.inPalette(display, true, display == DisplayMode.FLAT && BrowserPlatform.available(effect));
        }
        return true;
    }

    @Nullable public Component bookmark() {
        // Checks the live config mode rather than the last rebuilt `mode`, so hiding takes effect
        // before the next refresh.
        if (AnsClientConfig.mode() == DisplayMode.HIDDEN || (parts.isEmpty() && !BrowserPlatform.enabled()))
            return null;
        String query = host.browserQuery();
        if (mode == DisplayMode.GROUPED && query != null && !query.isBlank()) {
            // Recounts only when the catalog, the draft or the query text has changed since the
            // last count.
            if (searchRevision != revision || !lastQuery.equals(query)) {
                nativeMatches = model.rows(mode, pending,
                        new BrowserModel.Filters(BrowserModel.View.LEARNED, query, "", "", true), Set.of(), tier).size();
                searchRevision = revision;
                lastQuery = query;
            }
            if (nativeMatches > 0) return tr("search_link", amount("spells", nativeMatches));
        }
        return tr("bookmark");
    }

    public void open() {
        refresh(true);
        if (bookmark() == null) return;
        if (!host.browserOwnsBook()) return;
        if (panel == null) panel = new GlyphLibraryScreen(this);
        // The search is handed to the panel only when the cached count was computed for the
        // current catalog and the current query.
        if (mode == DisplayMode.GROUPED && searchRevision == revision && nativeMatches > 0
                && lastQuery.equals(host.browserQuery()))
            panel.searchFromBook(lastQuery);
        BrowserPlatform.push(panel);
    }

    List<BrowserModel.Row> rows(BrowserModel.Filters filters) {
        // Favorites are loaded from disk only when the favorites view is requested.
        Set<String> favorites = filters.view() == BrowserModel.View.FAVORITES
                ? preferences().ids() : Set.of();
        return model.rows(mode, pending, filters, favorites, tier);
    }

    @Nullable Component error(String id) {
        // The checks run from broadest to narrowest, and the first failure's message is returned.
        if (!host.browserOwnsBook()) return tr("book_changed");
        if (pending) return tr("waiting");
        ImportedIronEffect part = parts.get(id);
        // An identity check against the global spell-part registry rejects effects that have since
        // been replaced there.
        if (part == null || GlyphRegistry.getSpellpartMap().get(part.getRegistryName()) != part) return tr("unlearned");
        BrowserModel.Variant variant = model.variant(id);
        if (variant == null) return tr("unlearned");
        if (!variant.available()) return Component.literal(variant.reason());
        if (variant.tier() > tier) return tr("requires_tier", variant.tier());
        return host.browserError(part);
    }

    /** Refreshes synchronously before validating and after inserting. */
    @Nullable Component add(String id) {
        Minecraft mc = Minecraft.getInstance();
        // Checked before refreshing, because `refresh` would adopt the new player and connection
        // and hide the change.
        if (player != mc.player || connection != mc.getConnection() || !host.browserOwnsBook())
            return tr("book_changed");
        refresh(true);
        if (mode == DisplayMode.HIDDEN) return tr("unlearned");
        Component invalid = error(id);
        if (invalid != null) return invalid;
        host.browserInsert(parts.get(id));
        // Refreshes again so the inserted glyph's draft change bumps `revision` right away.
        refresh(false);
        return null;
    }
}
