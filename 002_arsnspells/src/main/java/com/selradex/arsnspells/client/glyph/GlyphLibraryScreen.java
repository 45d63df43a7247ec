/*
 * A non-pausing browser screen that lists spell rows from the controller, filtered by view, search
 * text, source, school and a "fits" toggle, and lets the user open one row to pick a level variant
 * and add it. Every state change updates fields such as filters, page, detail or selections and
 * then calls rebuild. rebuild throws away all widgets, lays out either the list or the detail
 * view, and restores focus through string keys in the widgets map. tick polls the controller
 * revision to rebuild when its data changes, and it leaves the screen when the display mode is
 * hidden or the host no longer owns the book. Closing from details returns to the list; closing
 * from the list pops back to the editor.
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
import net.minecraft.world.item.ItemStack;

public final class GlyphLibraryScreen extends Screen {
    private final BrowserController controller;
    /**
     * Spell id to chosen part id. Entries survive rebuilds and view changes and are cleared only
     * by resetSession.
     */
    private final Map<String, String> selections = new HashMap<>();
    /**
     * Widgets are recreated on every rebuild, so focus is carried across rebuilds by stable keys
     * such as "search", "row/<spellId>", "choice/<partId>" and "favorite/<spellId>".
     */
    private final Map<String, AbstractWidget> widgets = new LinkedHashMap<>();
    private BrowserModel.Filters filters = BrowserModel.Filters.DEFAULT;
    private List<BrowserModel.Row> rows = List.of();
    /**
     * Spell id of the row being inspected; null means the list layout is shown.
     */
    private String detail;
    /**
     * One-shot focus request read and cleared by the next rebuild; it takes priority over whatever
     * widget is focused.
     */
    private String focusKey;
    private boolean expandDormant;
    private int page;
    private int levelPage;
    /**
     * Controller revision captured at the last rebuild; tick compares it to detect stale rows.
     */
    private int seenRevision;
    private int x;
    private int y;
    private int w;
    private int h;
    private EditBox search;
    private Component message = Component.empty();
    private Component heading = Component.empty();
    private Component summary = Component.empty();
    /**
     * Top y of the wrapped message text, set by each layout and by error handlers.
     */
    private int messageY;
    /**
     * Re-entrancy guard: setting the search box value inside showList fires its responder, which
     * would otherwise start a nested rebuild.
     */
    private boolean rebuilding;

    GlyphLibraryScreen(BrowserController controller) {
        super(BrowserController.tr("title"));
        this.controller = controller;
    }

    /**
     * Resets filters, paging and detail state without rebuilding, so the change shows on the next
     * rebuild, such as the one init runs.
     */
    void resetSession() {
        selections.clear();
        filters = BrowserModel.Filters.DEFAULT;
        detail = null;
        focusKey = null;
        page = levelPage = 0;
        expandDormant = false;
    }

    /**
     * Opens the learned view with this query and empty source and school filters; like
     * resetSession, it relies on a later rebuild.
     */
    void searchFromBook(String query) {
        filters = new BrowserModel.Filters(BrowserModel.View.LEARNED, query, "", "", true);
        detail = null;
        page = 0;
    }

    @Override
    protected void init() {
        // Width is capped at 374 with a 5px margin on each side. On screens at least 310 tall, for
        // example height 400, h is min(252, 238) = 238, the card line is 245, and y is max(4,
        // min(54, 7)) = 7, so the panel ends on that line.
        w = Math.min(width - 10, 374);
        h = height >= 310 ? Math.min(252, height / 2 + 38) : Math.min(height - 12, 252);
        x = (width - w) / 2;
        int card = height >= 310 ? height / 2 + 45 : height;
        y = Math.max(4, Math.min((height - h) / 3, card - h));
        rebuild();
    }

    @Override
    public void tick() {
        // The controller ticks first so its revision is current before the comparison below.
        controller.tick();
        if (AnsClientConfig.mode() == DisplayMode.HIDDEN || !controller.host.browserOwnsBook()) returnToEditor();
        else if (seenRevision != controller.revision()) rebuild();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // In details, Escape or Back returns to the list and asks rebuild to focus the row that
        // was just inspected.
        if (detail != null) {
            String old = detail;
            detail = null;
            focusKey = "row/" + old;
            rebuild();
        } else {
            returnToEditor();
        }
    }

    private void returnToEditor() {
        // After popping, the editor's focus is touched only if the screen now showing is this
        // controller's own host.
        BrowserPlatform.pop();
        if (minecraft.screen instanceof ArsGlyphEditorHost current && current == controller.host) {
            Screen editor = minecraft.screen;
            // Keep the editor's focus while it is still usable; otherwise focus its first usable widget.
            if (AnsClientConfig.mode() == DisplayMode.HIDDEN
                    || !(editor.getFocused() instanceof AbstractWidget focused)
                    || !focused.isVisible() || !focused.active) {
                editor.children().stream()
                    .filter(AbstractWidget.class::isInstance)
                    .map(AbstractWidget.class::cast)
                    .filter(widget -> widget.isVisible() && widget.active)
                    .findFirst()
                    .ifPresent(editor::setFocused);
            }
        }
    }

    private void rebuild() {
        if (rebuilding) return;
        rebuilding = true;
        try {
        // An explicit focusKey wins; otherwise the key of the currently focused widget is looked
        // up so the same control keeps focus.
        String focus = focusKey;
        if (focus == null) {
            for (var entry : widgets.entrySet()) {
                if (entry.getValue() == getFocused()) { focus = entry.getKey(); break; }
            }
        }
        // Saves the caret position so typing in the search box does not jump the caret to the end
        // after each rebuild.
        int cursor = search == null ? -1 : search.getCursorPosition();
        focusKey = null;
        setFocused(null);
        clearWidgets();
        widgets.clear();
        search = null;
        // Records the revision before laying out, so tick does not rebuild again for the same
        // data.
        seenRevision = controller.revision();
        message = Component.empty();
        rows = controller.rows(filters);
        if (detail == null) showList();
        else showDetails();
        // If the saved focus is missing or inactive, focus falls to the first row on the current
        // page, with the index clamped to the last row. In details no row widgets exist, so it
        // falls to "back"; in an empty list it falls to "search".
        AbstractWidget next = widgets.get(focus);
        if (next == null || !next.active) {
            next = widgets.getOrDefault("row/" + (rows.isEmpty() ? "" :
                rows.get(Math.min(page * perPage(), rows.size() - 1)).spell().spellId()),
                widgets.get(detail == null ? "search" : "back"));
        }
        if (next != null) setFocused(next);
        // The restored caret is clamped to the new text length.
        if (search != null && next == search && cursor >= 0) {
            search.setCursorPosition(Math.min(cursor, search.getValue().length()));
        }
        } finally { rebuilding = false; }
    }

    /**
     * Rows are 28px tall, and 125px is reserved for the header, filters and bottom bar. For
     * example, h = 238 gives 113 / 28 = 4 rows; at least 1 row is always returned.
     */
    private int perPage() { return Math.max(1, (h - 125) / 28); }

    /**
     * Top y of the bottom button bar, 26px above the panel's lower edge.
     */
    private int bottom() { return y + h - 26; }

    private void showList() {
        heading = controller.host.browserCreative() ? BrowserController.tr("creative_title") : title;
        // The right-hand summary counts spells and the total level choices across all listed rows.
        summary = BrowserController.tr("counts", BrowserController.amount("spells", rows.size()),
            BrowserController.amount("level_count", rows.stream().mapToInt(row -> row.choices().size()).sum()));
        int left = x + 8;
        int inner = w - 16;
        // Leaves 72px to the right for the reset button.
        search = new EditBox(font, left, y + 25, inner - 72, 18, BrowserController.tr("search"));
        search.setMaxLength(256);
        search.setHint(BrowserController.tr("search"));
        search.setValue(filters.query());
        // Each keystroke rebuilds the list from page 0 and keeps focus in the search box.
        search.setResponder(value -> {
            if (rebuilding) return;  // ignore values set while the screen rebuilds
            filters = new BrowserModel.Filters(filters.view(), value, filters.source(),
                filters.school(), filters.fits());
            page = 0;
            focusKey = "search";
            rebuild();
        });
        widgets.put("search", addRenderableWidget(search));
        button("reset", left + inner - 70, y + 24, 70, BrowserController.tr("reset_filters"), () -> {
            filters = BrowserModel.Filters.DEFAULT;
            page = 0;
            rebuild();
        });
        // Three equal columns with 2px gaps; an inner width of 358 gives 118px each.
        int col = (inner - 4) / 3;
        for (BrowserModel.View view : BrowserModel.View.values()) {
            Button b = button("tab/" + view, left + view.ordinal() * (col + 2), y + 46, col,
                BrowserController.tr(view.name().toLowerCase(Locale.ROOT)), () -> {
                    filters = new BrowserModel.Filters(view, filters.query(), filters.source(),
                        filters.school(), filters.fits());
                    page = 0;
                    rebuild();
                });
            // The tab for the current view is disabled.
            b.active = filters.view() != view;
        }
        button("source", left, y + 68, col, filters.source().isEmpty()
            ? BrowserController.tr("sources") : Component.literal(BrowserPlatform.sourceName(filters.source())), () -> {
                // Options come from all groups, not the filtered rows: distinct sorted namespaces.
                // cycle steps through them and wraps back to "" (all sources).
                List<String> options = controller.model()
                    .groups().stream().map(row -> row.spell().namespace()).distinct().sorted().toList();
                filters = new BrowserModel.Filters(filters.view(), filters.query(),
                    cycle(options, filters.source()), filters.school(), filters.fits());
                page = 0;
                rebuild();
            });
        button("school", left + col + 2, y + 68, col, filters.school().isEmpty()
            ? BrowserController.tr("schools") : school(filters.school()), () -> {
                // School options are the distinct sorted non-empty schools of every variant in
                // every group.
                List<String> options = controller.model()
                    .groups().stream().flatMap(row -> row.choices().stream()).map(BrowserModel.Variant::school)
                    .filter(s -> !s.isEmpty()).distinct().sorted().toList();
                filters = new BrowserModel.Filters(filters.view(), filters.query(),
                    filters.source(), cycle(options, filters.school()), filters.fits());
                page = 0;
                rebuild();
            });
        button("fits", left + 2 * (col + 2), y + 68, col,
            BrowserController.tr(filters.fits() ? "fits_on" : "fits_off"), () -> {
                filters = new BrowserModel.Filters(filters.view(), filters.query(),
                    filters.source(), filters.school(), !filters.fits());
                page = 0;
                rebuild();
            });
        int capacity = perPage();
        // Clamps the page so it stays in range when filtering shrinks the row count.
        page = BrowserModel.clampPage(page, rows.size(), capacity);
        int first = page * capacity;
        for (int i = first; i < Math.min(first + capacity, rows.size()); i++) {
            addRow(rows.get(i), left, y + 91 + (i - first) * 28, inner);
        }
        if (rows.isEmpty()) {
            messageY = y + 94;
            // When the learned view is empty but some variant is unavailable, the screen offers a
            // button to open the dormant view. Messages are checked in order: waiting,
            // empty_learned, intro (no groups at all), empty_favorites, then no_matches.
            boolean archive = !controller.pending() && filters.view() == BrowserModel.View.LEARNED
                && controller.model().groups().stream()
                    .anyMatch(group -> group.choices().stream().anyMatch(v -> !v.available()));
            message = BrowserController.tr(controller.pending() ? "waiting" : archive
                ? "empty_learned" : controller.model().groups().isEmpty() ? "intro"
                : filters.view() == BrowserModel.View.FAVORITES ? "empty_favorites" : "no_matches");
            if (archive) {
                button("archive", left, Math.min(bottom() - 22, messageY + 24), inner,
                    BrowserController.tr("open_dormant"), () -> {
                        // Opens the dormant view with query, source and school cleared.
                        filters = new BrowserModel.Filters(BrowserModel.View.DORMANT, "", "", "", true);
                        page = 0;
                        rebuild();
                    });
            }
        }
        nav(page, rows.size(), capacity, delta -> { page += delta; rebuild(); });
        // Fills the gap between the 72px of prev/next buttons and the 68px close button.
        button("settings", left + 68, bottom(), inner - 138, BrowserController.tr("settings"),
            () -> BrowserPlatform.push(new PersonalDisplayScreen()));
        button("close", left + inner - 68, bottom(), 68, Component.translatable("gui.done"),
            this::onClose);
    }

    private void addRow(BrowserModel.Row row, int left, int top, int inner) {
        BrowserModel.Variant spell = row.spell();
        // Up to two error-free variants are enough to tell whether exactly one exists; the dormant
        // view offers no quick add.
        List<BrowserModel.Variant> eligible = filters.view() == BrowserModel.View.DORMANT ? List.of() : row.choices().stream()
            .filter(v -> controller.error(v.partId()) == null).limit(2).toList();
        String remembered = selections.get(spell.spellId());
        // A quick-add button appears only when exactly one variant is eligible and the remembered
        // selection is absent or is that same variant. The main row leaves 26px for the star
        // button.
        boolean direct = eligible.size() == 1 && (remembered == null || remembered.equals(eligible.get(0).partId()));
        int directWidth = direct ? Math.min(106, inner / 3) : 0;
        int mainWidth = inner - directWidth - 26;
        Component subtitle = Component.literal(spell.source()).append(" · ").append(
            BrowserController.amount(controller.host.browserCreative() ? "level_count" : "levels", row.choices().size()));
        String schoolId = spell.school();
        if (!schoolId.isEmpty()) subtitle = subtitle.copy().append(" · ").append(school(schoolId));
        Component narration = Component.literal(spell.name()).append(". ").append(subtitle);
        SpellRow rowButton = new SpellRow(left, top, mainWidth, spell, subtitle, narration, () -> inspect(row));
        // The tooltip repeats the narration and adds the spell id on its own line.
        rowButton.setTooltip(Tooltip.create(narration.copy().append("\n" + spell.spellId())));
        widgets.put("row/" + spell.spellId(), addRenderableWidget(rowButton));
        if (direct) {
            BrowserModel.Variant exact = eligible.get(0);
            Button add = button("quick/" + spell.spellId(), left + mainWidth + 2, top + 3, directWidth - 2,
                BrowserController.tr("add", exact.levelName()), () -> add(exact.partId()));
            add.setTooltip(Tooltip.create(BrowserController.tr("add", exact.levelName())));
        }
        favorite(spell, left + inner - 23, top + 3);
    }

    private void inspect(BrowserModel.Row row) {
        detail = row.spell().spellId();
        levelPage = 0;
        expandDormant = filters.view() == BrowserModel.View.DORMANT;
        // The first selection is the first error-free variant, or else the first variant, so a row
        // needs at least one choice. A non-blank search with a single-choice row overrides the
        // remembered pick with that choice.
        if (!selections.containsKey(detail)) {
            BrowserModel.Variant chosen = row.choices().stream()
                .filter(v -> controller.error(v.partId()) == null)
                .findFirst()
                .orElse(row.choices().get(0));
            selections.put(detail, chosen.partId());
        } else if (!filters.query().isBlank() && row.choices().size() == 1) {
            selections.put(detail, row.choices().get(0).partId());
        }
        // Requests focus on the selected choice; if it is not on the first level page, rebuild
        // falls back to "back".
        focusKey = "choice/" + selections.get(detail);
        rebuild();
    }

    private void showDetails() {
        // The group can be null, for example when data changes under an open detail; the heading
        // then shows the raw id and no choices are listed.
        BrowserModel.Row all = controller.model().group(detail);
        String selected = selections.get(detail);
        BrowserModel.Variant current = selected == null ? null : controller.model().variant(selected);
        int left = x + 8;
        int inner = w - 16;
        heading = all == null ? Component.literal(detail) : Component.literal(all.spell().name());
        summary = all == null ? Component.empty() : Component.literal(all.spell().source());
        button("back", left, y + 25, 64, BrowserController.tr("back"), this::onClose);
        // The expand button toggles the listing of unavailable variants. It is hidden in the
        // dormant view, where expandDormant already starts on.
        int dormant = all == null ? 0 : (int)all.choices().stream().filter(v -> !v.available()).count();
        if (dormant > 0 && filters.view() != BrowserModel.View.DORMANT) {
            button("expand", left + 66, y + 25, inner - 92,
                BrowserController.tr(expandDormant ? "collapse" : "expand", dormant), () -> {
                    expandDormant = !expandDormant;
                    levelPage = 0;
                    rebuild();
                });
        }
        if (all != null) favorite(all.spell(), left + inner - 23, y + 25);
        ArrayList<BrowserModel.Variant> choices = new ArrayList<>();
        if (all != null) for (BrowserModel.Variant v : all.choices()) {
            // Available variants show outside the dormant view, and when fits is on only if their
            // tier is at most the controller's tier. For example, at tier 2 a tier-3 variant is
            // hidden. Unavailable variants show only while expanded.
            if ((v.available() && filters.view() != BrowserModel.View.DORMANT
                    && (!filters.fits() || v.tier() <= controller.tier())) || (!v.available() && expandDormant)) {
                choices.add(v);
            }
        }
        // Level buttons are 22px apart with 127px reserved; h = 238 gives 111 / 22 = 5 per page.
        int capacity = Math.max(1, (h - 127) / 22);
        levelPage = BrowserModel.clampPage(levelPage, choices.size(), capacity);
        int start = levelPage * capacity;
        for (int i = start; i < Math.min(start + capacity, choices.size()); i++) {
            BrowserModel.Variant v = choices.get(i);
            Component why = controller.error(v.partId());
            Component label = Component.literal(v.partId().equals(selected) ? "✓ " : "")
                .append(v.levelName());
            if (why != null) {
                // Variants with an error are tagged "restricted" if available, or "dormant" if
                // not.
                label = label.copy().append(" · ")
                    .append(v.available() ? BrowserController.tr("restricted") : BrowserController.tr("dormant"));
            }
            Button b = button("choice/" + v.partId(), left, y + 49 + (i - start) * 22, inner, label, () -> {
                selections.put(detail, v.partId());
                rebuild();
            });
            Component tip = Component.literal(v.source() + " · " + v.partId());
            if (why != null) tip = tip.copy().append("\n").append(why);
            b.setTooltip(Tooltip.create(tip));
        }
        nav(levelPage, choices.size(), capacity, delta -> { levelPage += delta; rebuild(); });
        // No selection reads as unlearned; otherwise the controller's error applies. In the
        // dormant view an error-free pick still says inspect-only. With no error, a variant that
        // requires learning shows the prerequisite note while Add stays enabled.
        Component why = selected == null ? BrowserController.tr("unlearned") : controller.error(selected);
        if (filters.view() == BrowserModel.View.DORMANT && why == null) {
            why = BrowserController.tr("inspect_only");
        }
        messageY = bottom() - 41;
        message = why != null ? why : current != null && current.requiresLearning()
            ? BrowserController.tr("prerequisite") : Component.empty();
        // Falls back to the raw selected id when the variant cannot be resolved.
        String label = current == null ? selected : current.levelName();
        if (filters.view() != BrowserModel.View.DORMANT) {
            Button b = button("add", left + 68, bottom(), inner - 68,
                BrowserController.tr("add", label == null ? "" : label), () -> add(selected));
            // Add is enabled only with no error and a resolved variant; the dormant view shows no
            // Add button.
            b.active = why == null && current != null;
            if (!message.getString().isEmpty()) b.setTooltip(Tooltip.create(message));
        }
    }

    private void add(String exactId) {
        Component error = controller.add(exactId);
        // rebuild clears the message, so the error is set afterwards, then spoken by the narrator.
        rebuild();
        if (error != null) {
            message = error;
            messageY = bottom() - 40;
            minecraft.getNarrator().sayNow(error);
        }
    }

    private void favorite(BrowserModel.Variant spell, int left, int top) {
        boolean saved = controller.preferences().ids().contains(spell.spellId());
        Component label = BrowserController.tr(saved ? "unfavorite" : "favorite", spell.name());
        Button b = Button.builder(Component.literal(saved ? "★" : "☆"), clicked -> {
            // toggle returns a translation key describing a failure, or null on success.
            String failure = controller.preferences().toggle(spell.spellId());
            rebuild();
            if (failure != null) {
                // The rebuild replaced the star button; show the failure reason on the new one.
                message = BrowserController.tr(failure);
                messageY = bottom() - 22;
                minecraft.getNarrator().sayNow(message);
                AbstractWidget control = widgets.get("favorite/" + spell.spellId());
                if (control != null) control.setTooltip(Tooltip.create(message));
            }
        }).bounds(left, top, 23, 20).tooltip(Tooltip.create(label)).createNarration(s -> label.copy()).build();
        widgets.put("favorite/" + spell.spellId(), addRenderableWidget(b));
    }

    private void nav(int at, int count, int perPage, IntConsumer move) {
        // last is the highest page index clampPage allows. The tooltips show 1-based page numbers
        // out of last + 1.
        int last = BrowserModel.clampPage(Integer.MAX_VALUE, count, perPage);
        Button prev = button("prev", x + 8, bottom(), 31, Component.literal("‹"), () -> move.accept(-1));
        Button next = button("next", x + 41, bottom(), 31, Component.literal("›"), () -> move.accept(1));
        prev.active = at > 0;
        next.active = at < last;
        prev.setTooltip(Tooltip.create(BrowserController.tr("previous", at + 1, last + 1)));
        next.setTooltip(Tooltip.create(BrowserController.tr("next", at + 1, last + 1)));
    }

    private Button button(String key, int left, int top, int width, Component label, Runnable action) {
        // Every button is 20px tall and is both added to the screen and registered under its focus
        // key.
        Button b = Button.builder(label, clicked -> action.run()).bounds(left, top, width, 20).build();
        widgets.put(key, addRenderableWidget(b));
        return b;
    }

    private static String cycle(List<String> options, String current) {
        // A missing or empty current value gives indexOf -1, so the first option is chosen.
        // Stepping past the last option, or having no options, returns "" (no filter). For
        // example, [a, b] with current b gives "".
        int next = options.indexOf(current) + 1;
        return next >= options.size() ? "" : options.get(next);
    }

    private static Component school(String id) {
        // The translation key is "school.<ns>.<path>", falling back to the text after the colon,
        // or to the whole id when there is no colon (split -1).
        int split = id.indexOf(':');
        return Component.translatableWithFallback("school." + id.replace(':', '.'), id.substring(split + 1));
    }

    /**
     * Left empty because render draws its own dimming fill.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mx, int my, float frame) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float frame) {
        g.fill(0, 0, width, height, 0x66000000);
        paper(g, x, y, w, h);
        // The summary gets at most half the panel minus 12px; the heading gets the rest, minus
        // margins.
        int rightWidth = Math.min(w / 2 - 12, font.width(summary));
        String head = clip(font, heading.getString(), w - rightWidth - 25);
        g.drawString(font, head, x + 8, y + 8, 0xFFF4E7BB, false);
        String count = clip(font, summary.getString(), rightWidth);
        g.drawString(font, count, x + w - 8 - font.width(count), y + 8, 0xFFE2D3BA, false);
        int line = messageY;
        // The message wraps to the panel width and stops before it would reach the bottom button
        // bar.
        for (var text : font.split(message, w - 18)) {
            if (line + font.lineHeight > bottom()) break;
            g.drawString(font, text, x + 9, line, 0xFF3A2B20, false);
            line += font.lineHeight + 1;
        }
        super.render(g, mx, my, frame);
    }

    static void paper(GuiGraphics g, int x, int y, int w, int h) {
        // Layered fills: dark border, frame, parchment body, a 20px title band, and a 1px accent
        // line under it.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF23192C);
        g.fill(x, y, x + w, y + h, 0xFF9A7858);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFFE7D9B8);
        g.fill(x + 2, y + 2, x + w - 2, y + 22, 0xFF48354F);
        g.fill(x + 2, y + 21, x + w - 2, y + 22, 0xFFAD8A56);
    }

    private static String clip(Font font, String s, int width) {
        // Reserves room for the ellipsis so the clipped text plus "…" fits within the width.
        return font.width(s) <= width ? s : font.plainSubstrByWidth(s, Math.max(0, width - font.width("…"))) + "…";
    }

    /**
     * A 26px-tall row button that draws the glyph's item icon and two clipped lines, the name and
     * the subtitle, instead of the default label.
     */
    private final class SpellRow extends Button {
        private final BrowserModel.Variant spell;
        private final ItemStack icon;
        private final Component subtitle;

        SpellRow(int x, int y, int width, BrowserModel.Variant spell, Component subtitle, Component narration, Runnable click) {
            super(x, y, width, 26, narration, b -> click.run(), DEFAULT_NARRATION);
            this.spell = spell;
            ImportedIronEffect part = controller.part(spell.partId());
            // Unknown parts render with an empty item stack.
            icon = part == null ? ItemStack.EMPTY : part.getGlyph().getDefaultInstance();
            this.subtitle = subtitle;
        }

        @Override
        public void renderString(GuiGraphics graphics, Font font, int color) {
            graphics.renderItem(icon, getX() + 4, getY() + 5);
            // 24px on the left for the icon plus a 4px right margin.
            int max = getWidth() - 28;
            graphics.drawString(font, clip(font, spell.name(), max), getX() + 24, getY() + 3, 0xFFFFFFFF, true);
            graphics.drawString(font, clip(font, subtitle.getString(), max), getX() + 24, getY() + 14, 0xFFE2D7BF, true);
        }
    }
}
