/*
 * Client screen for the press block. Each container tick, refresh() reads the scroll in slot 0 and
 * builds a View from it: a ScrollReading, then a catalog entry, then the glyph key, its behavior
 * and its effect. From that it sets the button states, the status line and the text in the
 * scrolling panel, which shows either help paragraphs or glyph details. renderBg and the tooltip
 * code build a fresh View on every frame to draw the icon, name, preview, gauge and progress
 * arrow. The inscribe and cancel buttons send an action payload carrying a new request context.
 * acceptResult shows a server reply only when its context matches the most recent request, and
 * only for four seconds before the synced status shows again.
 */
package com.selradex.arsnspells.client.screen;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.glyph.recipe.ScrollReading;
import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.network.GlyphPressActionPayload;
import com.selradex.arsnspells.network.GlyphPressRequestHandler;
import com.selradex.arsnspells.network.LoomRequestContext;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Screen of the Glyph Press: shows the inserted scroll's spell, the glyph it would press,
 * the source gauge and the current press status.
 */
public class GlyphPressScreen extends AbstractContainerScreen<GlyphPressMenu> {
    /**
     * Layout offsets in pixels, relative to leftPos/topPos (or to the label origin in
     * renderLabels); the gauge and detail panel share MARGIN and CONTENT_W so their edges line up.
     */
    private static final int MARGIN = 8;
    private static final int CONTENT_W = 216;
    private static final int ICON_X = 30;
    private static final int ICON_Y = 22;
    private static final int NAME_X = 50;
    private static final int NAME_Y = 22;
    private static final int DETAIL_Y = 32;
    private static final int PREVIEW_X = 208;
    private static final int PREVIEW_Y = 22;
    private static final int ARROW_X = 52;
    private static final int ARROW_Y = 49;
    private static final int GAUGE_X = MARGIN;
    private static final int GAUGE_Y = 70;
    private static final int GAUGE_W = CONTENT_W;
    private static final int GAUGE_H = 5;
    private static final int PANEL_X = MARGIN;
    private static final int PANEL_Y = 92;
    private static final int PANEL_W = CONTENT_W;
    private static final int PANEL_H = 41;
    /**
     * Inscribe and cancel use the same bounds; refresh makes exactly one of them visible,
     * depending on whether the press is processing.
     */
    private static final int BUTTON_X = 112;
    private static final int BUTTON_Y = 46;
    private static final int BUTTON_W = 112;
    private static final int BUTTON_H = 20;
    /**
     * ARGB fill colors for the free and reserved parts of the gauge; the high byte 0xFF makes them
     * opaque.
     */
    private static final int SOURCE_COLOR = 0xFFB57EDC;
    private static final int RESERVED_COLOR = 0xFF6A3D9A;
    /**
     * Caches whether each spell icon texture exists in the resource manager, so the lookup runs
     * once per id instead of every frame; cleared in init so a re-initialised screen looks the
     * resources up again.
     */
    private final Map<ResourceLocation, Boolean> icons = new HashMap<>();
    private static final ResourceLocation FALLBACK_ICON = ResourceLocation.fromNamespaceAndPath(
        "ars_n_spells", "textures/item/iron_glyph/fallback_icon.png");

    private Button inscribeButton;
    private Button cancelButton;
    private Button helpButton;
    private boolean help;
    private ScrollableTextPanel details;
    /**
     * A copy of the scroll seen at the last refresh, used to detect when the player swaps or
     * changes the scroll.
     */
    private ItemStack lastScroll = ItemStack.EMPTY;
    /**
     * Context of the most recent request this screen sent; replies carrying any other context are
     * ignored, so an answer to an older click cannot overwrite the current one.
     */
    private @Nullable LoomRequestContext latestRequest;
    private @Nullable Component lastResult;
    /**
     * Time in Util.getMillis() milliseconds when lastResult arrived; shownStatus compares against
     * it.
     */
    private long lastResultAt;

    /**
     * Recomputed by refresh each tick; shown as the status line and tooltip and narrated as a
     * hint.
     */
    private Component status = Component.empty();

    public GlyphPressScreen(GlyphPressMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = GlyphPressMenu.GUI_WIDTH;
        imageHeight = GlyphPressMenu.GUI_HEIGHT;
        // Puts the inventory label 93 pixels above the bottom edge, in line with the player
        // inventory slots the menu lays out.
        inventoryLabelY = imageHeight - 93;
        inventoryLabelX = 35;
    }

    @Override
    protected void init() {
        super.init();
        // Emptying the cache on each init means resources loaded since the last init are seen.
        icons.clear();
        int x = leftPos;
        int y = topPos;
        // Action 0 asks the server to start pressing; the server-side handler reads the number.
        inscribeButton = addRenderableWidget(Button.builder(
                Component.translatable("ars_n_spells.glyph_press.inscribe"),
                button -> send(0))
            .bounds(x + BUTTON_X, y + BUTTON_Y, BUTTON_W, BUTTON_H)
            .tooltip(Tooltip.create(Component.translatable(
                "ars_n_spells.glyph_press.inscribe.tooltip")))
            .build());
        // Action 1 cancels a running press; this button shares the inscribe button's position.
        cancelButton = addRenderableWidget(Button.builder(
                Component.translatable("ars_n_spells.glyph_press.cancel"),
                button -> send(1))
            .bounds(x + BUTTON_X, y + BUTTON_Y, BUTTON_W, BUTTON_H)
            .tooltip(Tooltip.create(Component.translatable(
                "ars_n_spells.glyph_press.cancel.tooltip")))
            .build());
        // A 14x12 button in the top-right corner: x = imageWidth - 8 - 14, y = 8 - 4 = 4 from the
        // panel edge.
        helpButton = addRenderableWidget(Button.builder(Component.literal("?"),
                button -> toggleHelp())
            .bounds(x + imageWidth - MARGIN - 14, y + MARGIN - 4, 14, 12)
            .tooltip(Tooltip.create(Component.translatable(
                "ars_n_spells.glyph_press.help.tooltip")))
            .build());
        details = addRenderableWidget(new ScrollableTextPanel(font, x + PANEL_X, y + PANEL_Y,
            PANEL_W, PANEL_H, List.of()).compact());
        // refresh dereferences every button and the panel, so it must run only after all of them
        // exist.
        refresh();
    }

    /**
     * Switching between help and details starts the panel at its top, rebuilds its paragraphs
     * right away instead of waiting for the next tick, and moves focus to the panel.
     */
    private void toggleHelp() {
        help = !help;
        details.scrollToTop();
        refresh();
        setFocused(details);
    }

    private List<Component> helpParagraphs() {
        return List.of(
            Component.translatable("ars_n_spells.glyph_press.help.what"),
            Component.translatable("ars_n_spells.glyph_press.help.learn"),
            Component.translatable("ars_n_spells.glyph_press.help.difference"),
            Component.translatable("ars_n_spells.glyph_press.help.example"));
    }

    /**
     * Each click gets a fresh random UUID, so two clicks never share a context. The menu's
     * container id, session, the handler's revision of the menu and the current behavior digest go
     * with it, so the server can tell which screen state the click was made against.
     */
    private void send(int action) {
        LoomRequestContext context = new LoomRequestContext(menu.containerId,
            menu.sessionId(), UUID.randomUUID(),
            GlyphPressRequestHandler.revision(menu),
            GlyphBehavior.current().digest());
        latestRequest = context;
        PacketDistributor.sendToServer(new GlyphPressActionPayload(action, context));
    }

    /**
     * Shows a server result if it answers this screen's latest request.
     */
    public static void acceptResult(String outcomeKey, LoomRequestContext context) {
        // Only the open press screen can take the result, and only when the context equals the one
        // it last sent; for a stale or foreign reply nothing happens.
        if (Minecraft.getInstance().screen instanceof GlyphPressScreen screen
            && context.equals(screen.latestRequest)) {
            screen.lastResult = Component.translatable(outcomeKey);
            screen.lastResultAt = Util.getMillis();
        }
    }

    @Override
    protected void containerTick() {
        // Refreshing each tick keeps buttons, status and panel text in step with the values the
        // menu syncs from the block.
        super.containerTick();
        refresh();
    }

    private boolean processing() {
        return menu.state() == GlyphPressBlockEntity.State.PROCESSING;
    }

    private void refresh() {
        boolean running = processing();
        // Inscribe is clickable only while idle and while the synced plan reason is OK; while
        // processing it is hidden, and cancel takes its place.
        inscribeButton.active = !running && menu.reason() == GlyphPressPlan.Reason.OK;
        inscribeButton.visible = !running;
        cancelButton.active = running;
        cancelButton.visible = running;
        status = statusLine();
        // A disabled inscribe button shows the status line as its tooltip, so hovering it explains
        // why it cannot be used.
        inscribeButton.setTooltip(Tooltip.create(inscribeButton.active
            ? Component.translatable("ars_n_spells.glyph_press.inscribe.tooltip") : status));
        helpButton.setTooltip(Tooltip.create(Component.translatable(help
            ? "ars_n_spells.glyph_press.help.back"
            : "ars_n_spells.glyph_press.help.tooltip")));
        ItemStack scroll = menu.getSlot(0).getItem();
        // ItemStack.matches compares item, count and components. A copy is kept because the slot's
        // stack object can change in place.
        if (!ItemStack.matches(lastScroll, scroll)) {
            lastScroll = scroll.copy();
            details.scrollToTop();
            // A result from a previous scroll no longer applies.
            lastResult = null;
        }
        // The panel is refilled on every tick, so its text follows the scroll and the synced known
        // flag without extra change tracking.
        details.setParagraphs(help ? helpParagraphs() : detailLines(view()));
    }

    /** Everything the working area can show for the inserted scroll. */
    private record View(
        @Nullable CatalogEntry entry,
        @Nullable ImportedGlyphKey key,
        @Nullable VariantBehavior behavior,
        @Nullable ImportedIronEffect effect,
        ScrollReading reading) {}

    /**
     * Resolves in stages and stops at the first gap. A non-spell reading gives an empty View. A
     * spell missing from the catalog, or a level outside minLevel..registeredMax, keeps only the
     * entry: with minLevel 1 and registeredMax 5, level 6 shows the spell name but no glyph
     * preview. Otherwise it builds the (spellId, level) key with its behavior and registered
     * effect.
     */
    private View view() {
        ScrollReading reading = IronGlyphBridges.get()
            .readScroll(menu.getSlot(0).getItem());
        if (reading.kind() != ScrollReading.Kind.SPELL) {
            return new View(null, null, null, null, reading);
        }
        CatalogEntry entry = ImportedGlyphCatalog.get().entry(reading.spellId());
        if (entry == null || reading.level() < entry.minLevel() || reading.level() > entry.registeredMax()) {
            return new View(entry, null, null, null, reading);
        }
        ImportedGlyphKey key = new ImportedGlyphKey(entry.spellId(), reading.level());
        return new View(entry, key,
            GlyphBehavior.current().variant(key), ImportedGlyphRegistration.effect(key), reading);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        VanillaGui.panel(graphics, x, y, imageWidth, imageHeight);
        for (Slot slot : menu.slots) {
            VanillaGui.slot(graphics, x + slot.x, y + slot.y);
        }
        // While processing, the input slots are dimmed.
        if (processing()) {
            // Slots 0-2 are the scroll, plate and catalyst inputs; a translucent violet fill over
            // each shows they are in use.
            for (int i = 0; i < 3; i++) {
                Slot slot = menu.getSlot(i);
                graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0x408B5CF6);
            }
        }
        // The arrow fills only while processing, with progress out of the total ticks; when idle
        // it is drawn empty.
        VanillaGui.progressArrow(graphics, x + ARROW_X, y + ARROW_Y,
            processing() ? menu.wide(GlyphPressMenu.D_PROGRESS) : 0, menu.wide(GlyphPressMenu.D_TICKS));
        drawGauge(graphics, x + GAUGE_X, y + GAUGE_Y);

        View view = view();
        drawSpell(graphics, view, x, y);
        drawPreview(graphics, view, x + PREVIEW_X, y + PREVIEW_Y);
    }

    /**
     * Bars are scaled to the 214-pixel interior. With capacity 1000, free 500 and reserved 200:
     * free = 500*214/1000 = 107, reserved = 42 (42.8 truncated), limited to the 107 pixels left
     * after free. The long casts keep the product from overflowing int, and Math.max(1, …) avoids
     * dividing by zero when capacity is 0.
     */
    private void drawGauge(GuiGraphics graphics, int x, int y) {
        VanillaGui.inset(graphics, x, y, GAUGE_W, GAUGE_H);
        int capacity = Math.max(1, menu.wide(GlyphPressMenu.D_CAPACITY));
        int inner = GAUGE_W - 2;
        int free = Math.min(inner, (int) ((long) menu.wide(GlyphPressMenu.D_FREE) * inner / capacity));
        int reserved = Math.min(inner - free,
            (int) ((long) menu.wide(GlyphPressMenu.D_RESERVED) * inner / capacity));
        if (free > 0) {
            graphics.fill(x + 1, y + 1, x + 1 + free, y + GAUGE_H - 1, SOURCE_COLOR);
        }
        if (reserved > 0) {
            graphics.fill(x + 1 + free, y + 1, x + 1 + free + reserved, y + GAUGE_H - 1, RESERVED_COLOR);
        }
        int need = menu.wide(GlyphPressMenu.D_NEED);
        // The marker is drawn only for a positive need that fits the gauge; need 250 of 1000 puts
        // it 53 pixels into the interior.
        if (need > 0 && need <= capacity) {
            // Marks the source amount the press needs.
            int mark = x + 1 + (int) ((long) need * inner / capacity);
            graphics.fill(mark, y, mark + 1, y + GAUGE_H, 0xFF000000);
        }
    }

    /**
     * The key is built as "spell.<namespace>.<path>", and the catalog name is shown when no
     * translation exists.
     */
    private static Component spellName(CatalogEntry entry) {
        ResourceLocation id = entry.spellId();
        return Component.translatableWithFallback(
            "spell." + id.getNamespace() + "." + id.getPath(), entry.name());
    }

    private static Component schoolName(CatalogEntry entry) {
        return Component.translatableWithFallback(
            "school." + entry.school().getNamespace() + "." + entry.school().getPath(),
            entry.school().getPath());
    }

    /**
     * With no catalog entry, the line shows the scroll's own name, or an insert-scroll prompt if
     * the slot is empty. It is cut to 216 - 50 + 8 = 174 pixels.
     */
    private void drawSpell(GuiGraphics graphics, View view, int x, int y) {
        if (view.entry() == null) {
            ItemStack scroll = menu.getSlot(0).getItem();
            Component prompt = scroll.isEmpty()
                ? Component.translatable("ars_n_spells.glyph_press.reason.insert_scroll")
                : scroll.getHoverName();
            graphics.drawString(font,
                VanillaGui.ellipsize(font, prompt.getString(), CONTENT_W - NAME_X + MARGIN),
                x + ICON_X, y + ICON_Y + 4, 0x505050, false);
            return;
        }
        // Icons are looked up at textures/gui/spell_icons/<path>.png in the spell's own namespace,
        // and the fallback icon is used when that resource is absent.
        ResourceLocation icon = ResourceLocation.fromNamespaceAndPath(view.entry().spellId().getNamespace(),
            "textures/gui/spell_icons/" + view.entry().spellId().getPath() + ".png");
        graphics.blit(iconExists(icon) ? icon : FALLBACK_ICON, x + ICON_X, y + ICON_Y,
            0.0F, 0.0F, 16, 16, 16, 16);

        // 20 pixels narrower than the prompt width, leaving 154 pixels for the name and detail
        // lines.
        int width = CONTENT_W - NAME_X + MARGIN - 20;
        graphics.drawString(font,
            VanillaGui.ellipsize(font, spellName(view.entry()).getString(), width),
            x + NAME_X, y + NAME_Y, 0x404040, false);
        Component detail = Component.translatable("ars_n_spells.glyph_press.scroll_detail",
            schoolName(view.entry()), view.reading().level());
        graphics.drawString(font, VanillaGui.ellipsize(font, detail.getString(), width),
            x + NAME_X, y + DETAIL_Y, 0x505050, false);
    }

    /**
     * Steps of 2 over 18 pixels put 9 single-pixel dots on each side of the frame around the 16x16
     * cell.
     */
    private void drawPreview(GuiGraphics graphics, View view, int x, int y) {
        // A dotted frame marks the preview cell.
        for (int i = 0; i < 18; i += 2) {
            graphics.fill(x - 1 + i, y - 1, x + i, y, 0xFF8B8B8B);
            graphics.fill(x - 1 + i, y + 16, x + i, y + 17, 0xFF8B8B8B);
            graphics.fill(x - 1, y - 1 + i, x, y + i, 0xFF8B8B8B);
            graphics.fill(x + 16, y - 1 + i, x + 17, y + i, 0xFF8B8B8B);
        }
        if (view.effect() == null) {
            return;
        }
        // The glyph is drawn as a fake item and then washed with the ghost-recipe overlay, so it
        // reads as a preview rather than an item in a slot.
        graphics.renderFakeItem(new ItemStack(view.effect().getGlyph()), x, y);
        graphics.fill(RenderType.guiGhostRecipeOverlay(), x, y, x + 16, y + 16, 0x80C6C6C6);
    }

    private Component shownStatus() {
        // A recent result is shown for a few seconds; afterwards the synced status takes over.
        return lastResult != null && Util.getMillis() - lastResultAt < 4000L
            ? lastResult : status;
    }

    /**
     * Drawn in coordinates already relative to the panel. The status line sits at y = 70 + 5 + 5 =
     * 80, just under the gauge.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font,
            VanillaGui.ellipsize(font, title.getString(), imageWidth - 36),
            titleLabelX, titleLabelY, 0x404040, false);
        graphics.drawString(font,
            VanillaGui.ellipsize(font, playerInventoryTitle.getString(), 162),
            inventoryLabelX, inventoryLabelY, 0x404040, false);
        // Status line, colored by processing, ready or blocked.
        int color = processing() ? 0x276778
            : menu.reason() == GlyphPressPlan.Reason.OK ? 0x2E6C32 : 0xA02020;
        graphics.drawString(font, VanillaGui.ellipsize(font, shownStatus().getString(), CONTENT_W),
            MARGIN, GAUGE_Y + GAUGE_H + 5, color, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The slot item tooltip comes first, and the screen's own area tooltips are drawn after
        // it.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        renderExtraTooltips(graphics, mouseX, mouseY);
    }

    /** Tooltips for the gauge, the preview, the status, the spell name and empty slots. */
    private void renderExtraTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        if (inside(mouseX, mouseY, x + GAUGE_X, y + GAUGE_Y - 1, GAUGE_W, GAUGE_H + 2)) {
            graphics.renderTooltip(font, Component.translatable(
                "ars_n_spells.glyph_press.source",
                number(menu.wide(GlyphPressMenu.D_FREE)), number(menu.wide(GlyphPressMenu.D_CAPACITY)),
                number(menu.wide(GlyphPressMenu.D_RESERVED)), number(menu.wide(GlyphPressMenu.D_NEED))),
                mouseX, mouseY);
        } else if (inside(mouseX, mouseY, x + PREVIEW_X - 1, y + PREVIEW_Y - 1, 18, 18)) {
            View view = view();
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("ars_n_spells.glyph_press.preview")
                .withStyle(ChatFormatting.GRAY));
            if (view.effect() != null) {
                lines.add(new ItemStack(view.effect().getGlyph()).getHoverName());
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        } else if (inside(mouseX, mouseY, x + GAUGE_X, y + GAUGE_Y + GAUGE_H + 4, GAUGE_W, GAUGE_H + 6)
            || inside(mouseX, mouseY, x + ARROW_X, y + ARROW_Y, 22, 15)) {
            graphics.renderTooltip(font, shownStatus(), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, x + ICON_X, y + ICON_Y, CONTENT_W - NAME_X + MARGIN, 18)) {
            View view = view();
            Component full = view.entry() != null
                ? spellLine(view.entry(), view.reading().level())
                : menu.getSlot(0).hasItem()
                    ? menu.getSlot(0).getItem().getHoverName()
                    : Component.translatable("ars_n_spells.glyph_press.reason.insert_scroll");
            graphics.renderTooltip(font, full, mouseX, mouseY);
        }
        // These names follow slot indices 0-3 and name each empty slot's hint key.
        String[] names = {"scroll", "plate", "catalyst", "output"};
        for (int i = 0; i < names.length; i++) {
            Slot slot = menu.getSlot(i);
            if (!slot.hasItem() && inside(mouseX, mouseY, x + slot.x, y + slot.y, 16, 16)) {
                graphics.renderTooltip(font, Component.translatable(
                    "ars_n_spells.glyph_press.slot." + names[i]), mouseX, mouseY);
            }
        }
    }

    /**
     * Half-open test: a point on x + w or y + h is outside.
     */
    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Builds the panel text when detailLines lacks an entry or an effect.
     */
    private List<Component> infoLines(View view) {
        List<Component> lines = new ArrayList<>();
        // No catalog entry means the panel explains what to insert: scroll, plate, catalyst and
        // source.
        if (view.entry() == null) {
            lines.add(Component.translatable("ars_n_spells.glyph_press.hint.scroll"));
            lines.add(Component.translatable("ars_n_spells.glyph_press.hint.plate"));
            lines.add(Component.translatable("ars_n_spells.glyph_press.hint.catalyst"));
            lines.add(Component.translatable("ars_n_spells.glyph_press.hint.source"));
            return lines;
        }
        CatalogEntry entry = view.entry();
        lines.add(spellLine(entry, view.reading().level()));
        // The spell is known, but its level has no registered glyph, so the panel stops after the
        // spell line.
        if (view.effect() == null) {
            // No glyph is registered for this spell level.
            lines.add(Component.translatable("ars_n_spells.glyph_press.line.no_glyph"));
            return lines;
        }
        VariantBehavior behavior = view.behavior();
        // The known flag is synced as an int; only the value 1 counts as known.
        boolean known = menu.value(GlyphPressMenu.D_KNOWN) == 1;
        lines.add(Component.translatable("ars_n_spells.glyph_press.line.glyph",
            new ItemStack(view.effect().getGlyph()).getHoverName()));
        lines.add(Component.translatable("ars_n_spells.glyph_press.line.tier",
            roman(behavior.tier()),
            Component.translatable(known
                ? "ars_n_spells.glyph_press.known" : "ars_n_spells.glyph_press.unknown")));
        lines.add(Component.translatable("ars_n_spells.glyph_press.line.use",
            restriction(entry, view.effect(), true), augments(view.effect())));
        lines.add(Component.translatable("ars_n_spells.glyph_press.line.terms",
            behavior.pressGems(), catalystWord(behavior),
            number(behavior.pressSource()), seconds(behavior.pressTicks())));
        return lines;
    }

    /**
     * Needs both an entry and an effect; otherwise it falls back to infoLines, which explains what
     * is missing.
     */
    private List<Component> detailLines(View view) {
        if (view.entry() == null || view.effect() == null) {
            return infoLines(view);
        }
        VariantBehavior behavior = view.behavior();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("ars_n_spells.glyph_press.line.terms",
            behavior.pressGems(), catalystWord(behavior),
            number(behavior.pressSource()), seconds(behavior.pressTicks())));
        lines.add(Component.translatable("ars_n_spells.glyph_press.line.tier",
            roman(behavior.tier()), Component.translatable(
                menu.value(GlyphPressMenu.D_KNOWN) == 1
                    ? "ars_n_spells.glyph_press.known" : "ars_n_spells.glyph_press.unknown")));
        lines.add(new ItemStack(view.effect().getGlyph()).getHoverName());
        lines.add(restriction(view.entry(), view.effect(), false));
        lines.add(Component.translatable("ars_n_spells.glyph_press.augments", augments(view.effect())));
        // This line passes the raw catalyst string, whereas the terms line above passes the
        // translated word from catalystWord.
        lines.add(Component.translatable("ars_n_spells.glyph_press.terms.tooltip",
            behavior.pressGems(), behavior.catalyst(), number(behavior.pressSource()),
            seconds(behavior.pressTicks())));
        return lines;
    }

    private static Component spellLine(CatalogEntry entry, int level) {
        ResourceLocation id = entry.spellId();
        return Component.translatable("ars_n_spells.glyph_press.line.spell",
            Component.translatableWithFallback(
                "spell." + id.getNamespace() + "." + id.getPath(), entry.name()),
            roman(level),
            Component.translatableWithFallback(
                "school." + entry.school().getNamespace() + "." + entry.school().getPath(),
                entry.school().getPath()));
    }

    /**
     * Joins the translated names of compatible augments with ", "; an empty list gives a single
     * no-augments message.
     */
    private static Component augments(ImportedIronEffect effect) {
        List<AbstractAugment> list = effect.compatibleAugmentList();
        if (list.isEmpty()) {
            return Component.translatable("ars_n_spells.glyph_press.no_augments");
        }
        MutableComponent text = Component.empty();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(Component.translatable(list.get(i).getLocalizationKey()));
        }
        return text;
    }

    /**
     * For this one catalyst id the word is singular or plural depending on the gem count; any
     * other catalyst is called items.
     */
    private static Component catalystWord(VariantBehavior behavior) {
        if (!"ars_n_spells:glyph_press_catalysts".equals(behavior.catalyst())) {
            return Component.translatable("ars_n_spells.glyph_press.catalyst.items");
        }
        return Component.translatable(behavior.pressGems() == 1
            ? "ars_n_spells.glyph_press.catalyst.gem" : "ars_n_spells.glyph_press.catalyst.gems");
    }

    /**
     * 20 ticks per second: 40 ticks → "2", 30 ticks → "1.5". Locale.ROOT keeps the decimal
     * separator a dot.
     */
    private static String seconds(int ticks) {
        return ticks % 20 == 0
            ? Integer.toString(ticks / 20)
            : String.format(Locale.ROOT, "%.1f", ticks / 20.0);
    }

    /**
     * The compact form swaps ".restriction." for ".restriction_short." in the key. A channelled
     * spell gets the channel suffix even if it is also charged.
     */
    private static Component restriction(CatalogEntry entry, ImportedIronEffect effect, boolean compact) {
        // Self-only comes from the resolved behavior rather than the effect's own restriction.
        String key = GlyphBehavior.current().selfOnly(entry.spellId())
            ? "ars_n_spells.glyph.restriction.self_only" : effect.restrictionKey();
        if (compact) {
            key = key.replace(".restriction.", ".restriction_short.");
        }
        MutableComponent text = Component.translatable(key).copy();
        String mode = entry.channelled() ? "channel" : entry.charged() ? "charged" : null;
        if (mode != null) {
            text.append(" · ").append(Component.translatable(
                (compact ? "ars_n_spells.glyph.restriction_short."
                    : "ars_n_spells.glyph.restriction.") + mode));
        }
        return text;
    }

    /**
     * While processing, the phase decides the text: waiting for source shows free against need,
     * blocked output reuses the output-full reason, and any other phase shows the percent done.
     * When idle, the plan reason picks the message, and some reasons fill in tier, gem count or
     * source figures.
     */
    private Component statusLine() {
        GlyphPressPlan.Reason reason = menu.reason();
        if (menu.state() == GlyphPressBlockEntity.State.PROCESSING) {
            return switch (menu.phase()) {
                case WAITING_SOURCE -> Component.translatable("ars_n_spells.glyph_press.status.waiting_source",
                    number(menu.wide(GlyphPressMenu.D_FREE)), number(menu.wide(GlyphPressMenu.D_NEED)));
                case OUTPUT_BLOCKED -> Component.translatable(
                    GlyphPressPlan.Reason.OUTPUT_FULL.translationKey());
                default -> Component.translatable("ars_n_spells.glyph_press.status.inscribing",
                    percent(menu.wide(GlyphPressMenu.D_PROGRESS), menu.wide(GlyphPressMenu.D_TICKS)));
            };
        }
        return switch (reason) {
            case OK -> Component.translatable("ars_n_spells.glyph_press.status.ready");
            case NEEDS_CATALYST -> Component.translatable(reason.translationKey(),
                roman(menu.value(GlyphPressMenu.D_TIER)),
                menu.value(GlyphPressMenu.D_GEMS));
            case SOURCE_OVER_CAPACITY -> Component.translatable(reason.translationKey(),
                number(menu.wide(GlyphPressMenu.D_NEED)), number(menu.wide(GlyphPressMenu.D_CAPACITY)));
            default -> Component.translatable(reason.translationKey());
        };
    }

    @Override
    protected void updateNarrationState(NarrationElementOutput output) {
        // Adds the current status as a hint, so narration reports readiness or the blocking
        // reason.
        super.updateNarrationState(output);
        output.add(NarratedElementType.HINT, status);
    }

    /**
     * One resource-manager lookup per icon id until the next init.
     */
    private boolean iconExists(ResourceLocation icon) {
        return icons.computeIfAbsent(icon,
            id -> Minecraft.getInstance().getResourceManager().getResource(id).isPresent());
    }

    /**
     * Locale.ROOT grouping: 12345 → "12,345", whatever the player's locale.
     */
    private static String number(int value) {
        return NumberFormat.getIntegerInstance(Locale.ROOT).format(value);
    }

    /**
     * Guards against zero or negative total ticks, rounds and caps at 100: 37 of 120 → 30.83 →
     * "31%".
     */
    private static String percent(int progress, int ticks) {
        if (ticks <= 0) {
            return "0%";
        }
        return Math.min(100, Math.round(100.0F * progress / ticks)) + "%";
    }

    /**
     * Uses the effect class's numeral formatting, so tiers and levels read the same way everywhere
     * it is used.
     */
    static String roman(int n) {
        return ImportedIronEffect.roman(n);
    }
}
