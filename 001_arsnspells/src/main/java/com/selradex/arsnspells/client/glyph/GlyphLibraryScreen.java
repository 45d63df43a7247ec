/*
 * Builds a glyph-library browser panel that lists spell rows from the controller, filters and
 * pages them, opens one spell's levels in a detail layout, and adds the chosen level or toggles a
 * favorite. Every change of filter, page, selection or detail funnels into rebuild(), which throws
 * away all widgets, asks the controller for rows again and recreates either the list or the detail
 * layout. Each widget is registered under a string key so focus can be carried across rebuilds by
 * key. The tick handler rebuilds whenever the controller's revision moves and pops back to the
 * editor once the display mode is hidden or the host no longer owns the book.
 */
package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** The glyph library browser. Selections, filters and paging are kept in this screen. */
public final class GlyphLibraryScreen extends Screen {
    /**
     * Supplies rows, per-part errors, the add action, favorite preferences and a revision counter
     * that the tick handler compares against seenRevision.
     */
    private final BrowserController controller;
    /**
     * Maps a spell id to the part id of its chosen level; it survives rebuilds and filter changes
     * and is emptied only by resetSession.
     */
    private final Map<String, String> selections = new HashMap<>();
    /**
     * Keys such as "search", "row/<spellId>", "choice/<partId>" and "favorite/<spellId>" for the
     * current layout; cleared on every rebuild, and a repeated key replaces the earlier widget.
     */
    private final Map<String, AbstractWidget> widgets = new LinkedHashMap<>();

    private BrowserModel.Filters filters = BrowserModel.Filters.DEFAULT;
    private List<BrowserModel.Row> rows = List.of();
    /**
     * Spell id being inspected; null selects the list layout in rebuild.
     */
    private String detail;
    /**
     * One-shot focus request: rebuild reads it, then sets it back to null before recreating
     * widgets.
     */
    private String focusKey;
    private boolean expandDormant;
    private int page;
    private int levelPage;
    /**
     * Controller revision captured by the last rebuild.
     */
    private int seenRevision;
    private int x, y, w, h;
    private EditBox search;
    private Component message = Component.m_237119_();
    private Component heading = Component.m_237119_();
    private Component summary = Component.m_237119_();
    /**
     * Top edge where the render pass starts drawing the wrapped message; each layout sets it.
     */
    private int messageY;
    /**
     * Re-entry guard for rebuild.
     */
    private boolean rebuilding;

    GlyphLibraryScreen(BrowserController controller) {
        super(BrowserController.tr("title"));
        this.controller = controller;
    }

    /** Starts a fresh session, clearing selections, filters and paging. */
    void resetSession() {
        selections.clear();
        filters = BrowserModel.Filters.DEFAULT;
        focusKey = null;
        detail = null;
        levelPage = 0;
        page = 0;
        expandDormant = false;
    }

    /** Opens the learned list filtered by a query coming from the book. */
    void searchFromBook(String query) {
        // Replaces every filter at once, leaving source and school empty and fits on; it does not
        // rebuild, so the new filters take effect on the next rebuild.
        filters = new BrowserModel.Filters(BrowserModel.View.LEARNED, query, "", "", true);
        detail = null;
        page = 0;
    }

    @Override protected void m_7856_() {
        w = Math.min(f_96543_ - 10, 374);
        // Panel height is capped at 252 and kept around the middle of taller windows.
        h = f_96544_ >= 310 ? Math.min(252, f_96544_ / 2 + 38) : Math.min(f_96544_ - 12, 252);
        x = (f_96543_ - w) / 2;
        // Example for a 854×480 window: w = 374, h = min(252, 278) = 252, x = 240, and y = max(4,
        // min(76, 33)) = 33. For a 300-high window, h = 252 and y = max(4, min(16, 300)) = 16.
        y = Math.max(4, Math.min((f_96544_ - h) / 3, f_96544_ >= 310 ? f_96544_ / 2 + 45 - h : f_96544_));
        rebuild();
    }

    @Override public void m_86600_() {
        // The controller ticks before the checks so that a revision change it causes is picked up
        // on this same tick.
        controller.tick();
        if (AnsClientConfig.mode() == DisplayMode.HIDDEN || !controller.host.browserOwnsBook()) {
            returnToEditor();
            return;
        }
        if (seenRevision != controller.revision()) rebuild();
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Acts as both the back and close action: from the detail layout it returns to the list and
     * asks for focus on the row of the spell just viewed, otherwise it leaves the browser.
     */
    @Override public void m_7379_() {
        if (detail != null) {
            String old = detail;
            detail = null;
            focusKey = "row/" + old;
            rebuild();
        } else returnToEditor();
    }

    /**
     * Pops the browser, then runs the rest only when the screen now showing is this controller's
     * own host editor.
     */
    private void returnToEditor() {
        BrowserPlatform.pop();
        if (!(f_96541_.f_91080_ instanceof ArsGlyphEditorHost host && host == controller.host)) return;
        Screen editor = f_96541_.f_91080_;
        // An existing focus is kept only if the mode is not hidden and the focused widget is
        // visible and active.
        if (AnsClientConfig.mode() != DisplayMode.HIDDEN
                && editor.m_7222_() instanceof AbstractWidget focused && focused.f_93624_ && focused.f_93623_) return;
        // Otherwise focus the editor's first visible, active control.
        editor.m_6702_().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(widget -> widget.f_93624_ && widget.f_93623_).findFirst().ifPresent(editor::m_7522_);
    }

    private void rebuild() {
        // Guards against re-entry, e.g. from the search responder while widgets are recreated.
        if (rebuilding) return;
        rebuilding = true;
        try {
            // An explicit focusKey wins; otherwise the key of whichever registered widget
            // currently holds focus is kept.
            String focus = focusKey;
            if (focus == null) {
                for (Map.Entry<String, AbstractWidget> e : widgets.entrySet())
                    if (e.getValue() == m_7222_()) { focus = e.getKey(); break; }
            }
            // The search box is recreated below, so its cursor position is saved first and
            // restored only if focus lands on the new box.
            int cursor = search == null ? -1 : search.m_94207_();
            focusKey = null;
            m_7522_(null);
            m_169413_();
            widgets.clear();
            search = null;
            // Recorded before rows are fetched, so a revision bump during the fetch triggers
            // another rebuild on the next tick.
            seenRevision = controller.revision();
            message = Component.m_237119_();
            rows = controller.rows(filters);
            if (detail == null) showList(); else showDetails();
            AbstractWidget next = widgets.get(focus);
            // Fallback focus is the first row on the current page, then "search" in the list or
            // "back" in the detail layout; with 4 per page on page 2 of 9 rows, index min(8, 8) =
            // 8 is used.
            if (next == null || !next.f_93623_)
                next = widgets.getOrDefault("row/" + (rows.isEmpty() ? "" : rows.get(Math.min(page * perPage(), rows.size() - 1)).spell().spellId()),
                        widgets.get(detail == null ? "search" : "back"));
            if (next != null) m_7522_(next);
            if (search != null && next == search && cursor >= 0)
                search.m_94196_(Math.min(cursor, search.m_94155_().length()));
        } finally {
            rebuilding = false;
        }
    }

    /**
     * Rows are 28 px tall below a 125 px header and footer allowance; h = 252 gives 127 / 28 = 4
     * rows, never fewer than 1.
     */
    private int perPage() { return Math.max(1, (h - 125) / 28); }
    /**
     * Y of the bottom button strip.
     */
    private int bottom() { return y + h - 26; }

    private void showList() {
        heading = controller.host.browserCreative() ? BrowserController.tr("creative_title") : f_96539_;
        summary = BrowserController.tr("counts",
                BrowserController.amount("spells", rows.size()),
                BrowserController.amount("level_count", rows.stream().mapToInt(row -> row.choices().size()).sum()));
        int left = x + 8, inner = w - 16;
        search = new EditBox(f_96547_, left, y + 25, inner - 72, 18, BrowserController.tr("search"));
        search.m_94199_(256);
        search.m_257771_(BrowserController.tr("search"));
        search.m_94144_(filters.query());
        // Ignored while rebuilding; any other edit resets to the first page and requests focus
        // back on the search box so typing continues.
        search.m_94151_(value -> { if (rebuilding) return; filters = new BrowserModel.Filters(filters.view(), value, filters.source(), filters.school(), filters.fits()); page = 0; focusKey = "search"; rebuild(); });
        widgets.put("search", m_142416_(search));
        button("reset", left + inner - 70, y + 24, 70, BrowserController.tr("reset_filters"), () -> { filters = BrowserModel.Filters.DEFAULT; page = 0; rebuild(); });
        // Three equal columns separated by 2 px gaps for the tabs and filter buttons.
        int col = (inner - 4) / 3;
        for (BrowserModel.View view : BrowserModel.View.values()) {
            Button b = button("tab/" + view, left + view.ordinal() * (col + 2), y + 46, col, BrowserController.tr(view.name().toLowerCase(Locale.ROOT)), () -> { filters = new BrowserModel.Filters(view, filters.query(), filters.source(), filters.school(), filters.fits()); page = 0; rebuild(); });
            // The tab of the current view is drawn but cannot be clicked.
            b.f_93623_ = filters.view() != view;
        }
        // Cycles through the distinct namespaces of all groups in sorted order, returning to ""
        // (no source filter) after the last one.
        button("source", left, y + 68, col, filters.source().isEmpty() ? BrowserController.tr("sources") : Component.m_237113_(BrowserPlatform.sourceName(filters.source())), () -> { List<String> values = controller.model().groups().stream().map(r -> r.spell().namespace()).distinct().sorted().toList(); filters = new BrowserModel.Filters(filters.view(), filters.query(), cycle(values, filters.source()), filters.school(), filters.fits()); page = 0; rebuild(); });
        // Same cycling over distinct non-empty school ids taken from every variant of every group.
        button("school", left + col + 2, y + 68, col, filters.school().isEmpty() ? BrowserController.tr("schools") : school(filters.school()), () -> { List<String> values = controller.model().groups().stream().flatMap(r -> r.choices().stream()).map(BrowserModel.Variant::school).filter(s -> !s.isEmpty()).distinct().sorted().toList(); filters = new BrowserModel.Filters(filters.view(), filters.query(), filters.source(), cycle(values, filters.school()), filters.fits()); page = 0; rebuild(); });
        button("fits", left + 2 * (col + 2), y + 68, col, BrowserController.tr(filters.fits() ? "fits_on" : "fits_off"), () -> { filters = new BrowserModel.Filters(filters.view(), filters.query(), filters.source(), filters.school(), !filters.fits()); page = 0; rebuild(); });
        int capacity = perPage();
        // Pulls the page back into range when the filtered row count has shrunk.
        page = BrowserModel.clampPage(page, rows.size(), capacity);
        int first = page * capacity;
        for (int i = first; i < Math.min(first + capacity, rows.size()); i++) addRow(rows.get(i), left, y + 91 + (i - first) * 28, inner);
        if (rows.isEmpty()) {
            messageY = y + 94;
            // The archive hint applies only when nothing is pending, the view is LEARNED, and some
            // variant anywhere is unavailable.
            boolean archive = !controller.pending() && filters.view() == BrowserModel.View.LEARNED
                    && controller.model().groups().stream().anyMatch(group -> group.choices().stream().anyMatch(v -> !v.available()));
            // Message priority: pending, then archive, then no groups at all, then an empty
            // favorites view, and otherwise no matches.
            message = BrowserController.tr(controller.pending() ? "waiting" : archive ? "empty_learned"
                    : controller.model().groups().isEmpty() ? "intro"
                    : filters.view() == BrowserModel.View.FAVORITES ? "empty_favorites" : "no_matches");
            // The button is placed under the message but never lower than 22 px above the bottom
            // strip.
            if (archive) button("archive", left, Math.min(bottom() - 22, messageY + 24), inner,
                    BrowserController.tr("open_dormant"), () -> { filters = new BrowserModel.Filters(BrowserModel.View.DORMANT, "", "", "", true); page = 0; rebuild(); });
        }
        nav(page, rows.size(), capacity, delta -> { page += delta; rebuild(); });
        button("settings", left + 68, bottom(), inner - 138, BrowserController.tr("settings"), () -> BrowserPlatform.push(new PersonalDisplayScreen()));
        button("close", left + inner - 68, bottom(), 68, Component.m_237115_("gui.done"), this::m_7379_);
    }

    private void addRow(BrowserModel.Row row, int left, int top, int inner) {
        BrowserModel.Variant spell = row.spell();
        // At most two error-free variants are taken, which is enough to tell whether exactly one
        // exists; the dormant view never offers a quick add.
        List<BrowserModel.Variant> eligible = filters.view() == BrowserModel.View.DORMANT ? List.of()
                : row.choices().stream().filter(v -> controller.error(v.partId()) == null).limit(2).toList();
        String remembered = selections.get(spell.spellId());
        // A quick-add button appears only for exactly one error-free level, and only if any
        // remembered selection is that same level.
        boolean direct = eligible.size() == 1 && (remembered == null || remembered.equals(eligible.get(0).partId()));
        int directWidth = direct ? Math.min(106, inner / 3) : 0;
        // Example with inner = 358: the quick button takes min(106, 119) = 106 px, leaving 358 -
        // 106 - 26 = 226 px for the row beside the 23 px star.
        int mainWidth = inner - directWidth - 26;
        Component subtitle = Component.m_237113_(spell.source()).m_130946_(" · ")
                .m_7220_(BrowserController.amount(controller.host.browserCreative() ? "level_count" : "levels", row.choices().size()));
        String schoolId = spell.school();
        if (!schoolId.isEmpty()) subtitle = subtitle.m_6881_().m_130946_(" · ").m_7220_(school(schoolId));
        Component narration = Component.m_237113_(spell.name()).m_130946_(". ").m_7220_(subtitle);
        SpellRow rowButton = new SpellRow(left, top, mainWidth, spell, subtitle, narration, () -> inspect(row));
        // The tooltip repeats the narration and adds the spell id on its own line.
        rowButton.m_257544_(Tooltip.m_257550_(narration.m_6881_().m_130946_("\n" + spell.spellId())));
        widgets.put("row/" + spell.spellId(), m_142416_(rowButton));
        if (direct) {
            BrowserModel.Variant exact = eligible.get(0);
            Button add = button("quick/" + spell.spellId(), left + mainWidth + 2, top + 3, directWidth - 2,
                    BrowserController.tr("add", exact.levelName()), () -> add(exact.partId()));
            add.m_257544_(Tooltip.m_257550_(BrowserController.tr("add", exact.levelName())));
        }
        favorite(spell, left + inner - 23, top + 3);
    }

    private void inspect(BrowserModel.Row row) {
        detail = row.spell().spellId(); levelPage = 0; expandDormant = filters.view() == BrowserModel.View.DORMANT;
        // The first selection for a spell is its first error-free level, or its first level if all
        // have errors.
        if (!selections.containsKey(detail)) selections.put(detail, row.choices().stream()
                .filter(v -> controller.error(v.partId()) == null).findFirst().orElse(row.choices().get(0)).partId());
        else if (!filters.query().isBlank() && row.choices().size() == 1)
            selections.put(detail, row.choices().get(0).partId());
        // Focus goes to the selected level's button in the detail layout.
        focusKey = "choice/" + selections.get(detail);
        rebuild();
    }

    private void showDetails() {
        // The group may no longer exist, so the heading falls back to the raw id and the level
        // list stays empty.
        BrowserModel.Row all = controller.model().group(detail);
        String selected = selections.get(detail);
        BrowserModel.Variant current = selected == null ? null : controller.model().variant(selected);
        int left = x + 8, inner = w - 16;
        heading = all == null ? Component.m_237113_(detail) : Component.m_237113_(all.spell().name());
        summary = all == null ? Component.m_237119_() : Component.m_237113_(all.spell().source());
        button("back", left, y + 25, 64, BrowserController.tr("back"), this::m_7379_);
        int dormant = all == null ? 0 : (int) all.choices().stream().filter(v -> !v.available()).count();
        if (dormant > 0 && filters.view() != BrowserModel.View.DORMANT)
            button("expand", left + 66, y + 25, inner - 92, BrowserController.tr(expandDormant ? "collapse" : "expand", dormant),
                    () -> { expandDormant = !expandDormant; levelPage = 0; rebuild(); });
        if (all != null) favorite(all.spell(), left + inner - 23, y + 25);
        List<BrowserModel.Variant> choices = new ArrayList<>();
        // Because && binds tighter than ||, available levels are listed outside the dormant view
        // (and, with fits on, only at or below the controller's tier), while unavailable levels
        // are listed only when expanded.
        if (all != null) for (BrowserModel.Variant v : all.choices())
            if (v.available() && filters.view() != BrowserModel.View.DORMANT && (!filters.fits() || v.tier() <= controller.tier())
                    || !v.available() && expandDormant) choices.add(v);
        // Level buttons are 22 px tall; h = 252 gives 125 / 22 = 5 per page.
        int capacity = Math.max(1, (h - 127) / 22);
        levelPage = BrowserModel.clampPage(levelPage, choices.size(), capacity);
        int start = levelPage * capacity;
        for (int i = start; i < Math.min(start + capacity, choices.size()); i++) {
            BrowserModel.Variant v = choices.get(i);
            Component why = controller.error(v.partId());
            Component label = Component.m_237113_(v.partId().equals(selected) ? "✓ " : "").m_130946_(v.levelName());
            // An error is labelled restricted for an available level and dormant for an
            // unavailable one.
            if (why != null) label = label.m_6881_().m_130946_(" · ").m_7220_(v.available() ? BrowserController.tr("restricted") : BrowserController.tr("dormant"));
            Button b = button("choice/" + v.partId(), left, y + 49 + (i - start) * 22, inner, label,
                    () -> { selections.put(detail, v.partId()); rebuild(); });
            Component tip = Component.m_237113_(v.source() + " · " + v.partId());
            if (why != null) tip = tip.m_6881_().m_130946_("\n").m_7220_(why);
            b.m_257544_(Tooltip.m_257550_(tip));
        }
        nav(levelPage, choices.size(), capacity, delta -> { levelPage += delta; rebuild(); });
        // No selection reads as unlearned; in the dormant view an otherwise valid selection
        // becomes inspect-only.
        Component why = selected == null ? BrowserController.tr("unlearned") : controller.error(selected);
        if (filters.view() == BrowserModel.View.DORMANT && why == null) why = BrowserController.tr("inspect_only");
        messageY = bottom() - 41;
        message = why != null ? why : current != null && current.requiresLearning()
                ? BrowserController.tr("prerequisite") : Component.m_237119_();
        String label = current == null ? selected : current.levelName();
        if (filters.view() != BrowserModel.View.DORMANT) {
            Button b = button("add", left + 68, bottom(), inner - 68, BrowserController.tr("add", label == null ? "" : label), () -> add(selected));
            // Enabled only with no blocking message and a selection the model can resolve; a
            // prerequisite note alone does not disable it.
            b.f_93623_ = why == null && current != null;
            if (!message.getString().isEmpty()) b.m_257544_(Tooltip.m_257550_(message));
        }
    }

    /**
     * Rebuild runs first because it clears the message; the error is applied afterwards so it
     * survives, and it is also passed on through m_240477_().
     */
    private void add(String exactId) {
        Component error = controller.add(exactId);
        rebuild();
        if (error != null) { message = error; messageY = bottom() - 40; f_96541_.m_240477_().m_168785_(error); }
    }

    /**
     * The star toggles the favorite through the preferences and rebuilds; a failure key is shown
     * as the message and as the tooltip of the newly created star, which is looked up again by
     * key.
     */
    private void favorite(BrowserModel.Variant spell, int left, int top) {
        boolean saved = controller.preferences().ids().contains(spell.spellId());
        Component label = BrowserController.tr(saved ? "unfavorite" : "favorite", spell.name());
        Button b = Button.m_253074_(Component.m_237113_(saved ? "★" : "☆"), clicked -> {
            String failure = controller.preferences().toggle(spell.spellId()); rebuild();
            if (failure != null) { message = BrowserController.tr(failure); messageY = bottom() - 22; f_96541_.m_240477_().m_168785_(message);
                AbstractWidget control = widgets.get("favorite/" + spell.spellId());
                if (control != null) control.m_257544_(Tooltip.m_257550_(message)); }
        }).m_252987_(left, top, 23, 20).m_257505_(Tooltip.m_257550_(label)).m_252778_(s -> label.m_6881_()).m_253136_();
        widgets.put("favorite/" + spell.spellId(), m_142416_(b));
    }

    private void nav(int at, int count, int perPage, IntConsumer move) {
        // Clamping Integer.MAX_VALUE yields the last valid page; 9 items at 4 per page give 2,
        // shown as "3" in the tooltips.
        int last = BrowserModel.clampPage(Integer.MAX_VALUE, count, perPage);
        Button prev = button("prev", x + 8, bottom(), 31, Component.m_237113_("‹"), () -> move.accept(-1));
        Button next = button("next", x + 41, bottom(), 31, Component.m_237113_("›"), () -> move.accept(1));
        prev.f_93623_ = at > 0; next.f_93623_ = at < last;
        prev.m_257544_(Tooltip.m_257550_(BrowserController.tr("previous", at + 1, last + 1)));
        next.m_257544_(Tooltip.m_257550_(BrowserController.tr("next", at + 1, last + 1)));
    }

    /**
     * Every button is 20 px tall and is registered under its key for focus restore.
     */
    private Button button(String key, int left, int top, int width, Component label, Runnable action) {
        Button b = Button.m_253074_(label, clicked -> action.run()).m_252987_(left, top, width, 20).m_253136_();
        widgets.put(key, m_142416_(b));
        return b;
    }

    /**
     * An unknown or empty current value has index -1, so the first option is chosen; with options
     * [a, b], "" goes to a, a to b, and b back to "".
     */
    private static String cycle(List<String> options, String current) {
        int next = options.indexOf(current) + 1;
        return next >= options.size() ? "" : options.get(next);
    }

    private static Component school(String id) {
        // Falls back to the path part of the id when no translation exists.
        int split = id.indexOf(':');
        // Example: "mod:fire" uses the key "school.mod.fire" with "fire" as fallback; an id
        // without a colon falls back to the whole id.
        return Component.m_264568_("school." + id.replace(':', '.'), id.substring(split + 1));
    }

    /**
     * Paints stacked rectangles: an outer border, a frame, the inner page, a 20 px header band and
     * a 1 px rule under it.
     */
    static void paper(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF23192C);
        g.m_280509_(x, y, x + w, y + h, 0xFF9A7858);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, 0xFFE7D9B8);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 22, 0xFF48354F);
        g.m_280509_(x + 2, y + 21, x + w - 2, y + 22, 0xFFAD8A56);
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float frame) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x66000000);
        paper(g, x, y, w, h);
        // The summary on the right gets at most half the panel width minus 12, and the heading is
        // clipped to whatever space remains.
        int rightWidth = Math.min(w / 2 - 12, f_96547_.m_92852_(summary));
        String head = clip(f_96547_, heading.getString(), w - rightWidth - 25);
        g.m_280056_(f_96547_, head, x + 8, y + 8, 0xFFF4E7BB, false);
        String count = clip(f_96547_, summary.getString(), rightWidth);
        g.m_280056_(f_96547_, count, x + w - 8 - f_96547_.m_92895_(count), y + 8, 0xFFE2D3BA, false);
        int line = messageY;
        // The message wraps to the panel width and stops at the first line that would reach the
        // bottom button strip.
        for (FormattedCharSequence text : f_96547_.m_92923_(message, w - 18)) {
            if (line + f_96547_.f_92710_ > bottom()) break;
            g.m_280649_(f_96547_, text, x + 9, line, 0xFF3A2B20, false); line += f_96547_.f_92710_ + 1;
        }
        super.m_88315_(g, mx, my, frame);
    }

    private static String clip(Font font, String s, int width) {
        // Reserves room for the ellipsis before trimming; Math.max keeps the width from going
        // negative in very narrow space.
        return font.m_92895_(s) <= width ? s : font.m_92834_(s, Math.max(0, width - font.m_92895_("…"))) + "…";
    }

    /**
     * A 26 px button that draws its own two-line content; the icon is the part's glyph item, or an
     * empty stack when the controller knows no such part.
     */
    private final class SpellRow extends Button {
        private final BrowserModel.Variant spell;
        private final ItemStack icon;
        private final Component subtitle;

        SpellRow(int x, int y, int width, BrowserModel.Variant spell, Component subtitle,
                 Component narration, Runnable click) {
            super(x, y, width, 26, narration, b -> click.run(), f_252438_);
            this.spell = spell;
            ImportedIronEffect part = controller.part(spell.partId());
            this.icon = part == null ? ItemStack.f_41583_ : part.getGlyph().m_7968_();
            this.subtitle = subtitle;
        }

        // Draws the glyph icon, the spell name and the subtitle instead of a centred label.
        @Override public void m_280139_(GuiGraphics graphics, Font font, int color) {
            graphics.m_280480_(icon, m_252754_() + 4, m_252907_() + 5);
            // 28 px are held back for the 24 px icon column on the left plus a right margin.
            int max = m_5711_() - 28;
            graphics.m_280056_(font, clip(font, spell.name(), max), m_252754_() + 24, m_252907_() + 3, 0xFFFFFFFF, true);
            graphics.m_280056_(font, clip(font, subtitle.getString(), max), m_252754_() + 24, m_252907_() + 14, 0xFFE2D7BF, true);
        }
    }
}
