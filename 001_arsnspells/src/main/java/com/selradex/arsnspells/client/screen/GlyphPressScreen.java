/*
 * Client screen for the glyph press: it reads the spell on the stack in slot 0 through the
 * IronGlyphBridge, looks up the matching imported glyph definition, and shows status, a details or
 * help panel, a source gauge and a preview of the glyph to be made. The action button sends a
 * GlyphPressActionPacket carrying a fresh LoomRequestContext. The static acceptResult turns the
 * server's reply code into a note, but only for the screen whose latest request it answers.
 * refresh re-reads the scroll and rebuilds the button state and panel text; m_7856_ and m_181908_
 * both call it, so the display follows changes in f_97732_.
 */
package com.selradex.arsnspells.client.screen;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridge;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.GlyphFamily;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.ImportedGlyphTooltip;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.network.GlyphPressActionPacket;
import com.selradex.arsnspells.network.GlyphPressRevision;
import com.selradex.arsnspells.network.LoomRequestContext;
import com.selradex.arsnspells.network.PacketHandler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Glyph Press interface. The top area describes the spell read from the
 * scroll, the bottom panel lists details or help, and one action button
 * starts or cancels the engraving.
 */
public class GlyphPressScreen extends AbstractContainerScreen<GlyphPressMenu> {

    /**
     * Layout offsets are relative to f_97735_/f_97736_. The hover zones in m_88315_ reuse them but
     * add literal sizes (174x18 for the spell row, 22x15 for the arrow, PANEL_Y - 13 with height
     * 11 for the status line), so moving an element may also need those literals changed.
     */
    private static final int ICON_X = 30;
    private static final int ICON_Y = 22;
    private static final int NAME_X = 50;
    private static final int NAME_Y = 22;
    private static final int DETAIL_Y = 32;
    private static final int PREVIEW_X = 208;
    private static final int PREVIEW_Y = 22;
    private static final int ARROW_X = 52;
    private static final int ARROW_Y = 49;
    private static final int ACTION_X = 112;
    private static final int ACTION_Y = 46;
    private static final int ACTION_W = 112;
    private static final int ACTION_H = 20;
    private static final int GAUGE_X = 8;
    private static final int GAUGE_Y = 70;
    private static final int GAUGE_W = 216;
    private static final int GAUGE_H = 5;
    private static final int PANEL_X = 8;
    private static final int PANEL_Y = 92;
    private static final int PANEL_W = 216;
    private static final int PANEL_H = 41;

    /**
     * Drawn in place of the spell icon when the bridge gives none or the resource lookup in
     * iconPresent finds nothing.
     */
    private static final ResourceLocation FALLBACK_ICON = new ResourceLocation(
        "ars_n_spells", "textures/item/imported_glyph/rune.png");
    /**
     * FORM_SELF is sorted to the front of the forms list; AMPLIFY and DAMPEN are the ids shown in
     * the augments paragraph.
     */
    private static final ResourceLocation FORM_SELF = GlyphFamily.Forms.SELF;
    private static final ResourceLocation AMPLIFY = new ResourceLocation(
        "ars_nouveau", "glyph_amplify");
    private static final ResourceLocation DAMPEN = new ResourceLocation(
        "ars_nouveau", "glyph_dampen");

    /**
     * Caches resource-manager lookups per icon id so each draw does not query resources; m_7856_
     * clears it.
     */
    private final Map<ResourceLocation, Boolean> iconPresence = new HashMap<>();

    private Button actionButton;
    private Button helpButton;
    private ScrollableTextPanel details;
    /**
     * Chooses which paragraphs refresh hands to the details panel: help text or spell details.
     */
    private boolean help;
    /**
     * Context of the last action sent from this screen; acceptResult only applies replies whose
     * request equals it.
     */
    private LoomRequestContext latestRequest;
    /**
     * serverNote replaces the status line while set; serverNoteRevision is the press revision
     * captured when the note arrived, and refresh drops the note once the revision differs.
     */
    private Component serverNote;
    private String serverNoteRevision;

    // Spell read on the client from the stack in the scroll slot.
    private ItemStack identifiedScroll = ItemStack.f_41583_;
    private ImportedGlyphDefinition identified;
    private ResourceLocation readSpell;
    private int readLevel;
    private Component spellName = Component.m_237119_();
    private ResourceLocation spellIcon;

    /**
     * f_97726_ and f_97727_ are both 232 and sized into VanillaGui.panel; f_97730_/f_97731_ is
     * where m_280003_ draws f_169604_.
     */
    public GlyphPressScreen(GlyphPressMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 232;
        this.f_97727_ = 232;
        this.f_97731_ = 139;
        this.f_97730_ = 35;
    }

    /**
     * Builds the widgets at the current origin offsets, then calls refresh; refresh returns early
     * until actionButton and details exist, so it must come last.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        iconPresence.clear();
        // The label, active flag and tooltip set here are overwritten by every refresh.
        actionButton = m_142416_(Button.m_253074_(
            Component.m_237115_("ars_n_spells.glyph_press.inscribe"),
            button -> act())
            .m_252987_(f_97735_ + ACTION_X, f_97736_ + ACTION_Y, ACTION_W, ACTION_H)
            .m_253136_());
        // Sits 20 px in from the right edge, 4 px down, 14x12.
        helpButton = m_142416_(Button.m_253074_(Component.m_237113_("?"),
                button -> toggleHelp())
            .m_252987_(f_97735_ + f_97726_ - 20, f_97736_ + 4, 14, 12)
            .m_257505_(Tooltip.m_257550_(Component.m_237115_("ars_n_spells.glyph_press.help.toggle")))
            .m_253136_());
        details = m_142416_(new ScrollableTextPanel(f_96547_,
            f_97735_ + PANEL_X, f_97736_ + PANEL_Y, PANEL_W, PANEL_H, List.of())
            .compact());
        refresh();
    }

    private boolean processing() {
        return f_97732_.state() == GlyphPressBlockEntity.State.PROCESSING;
    }

    /**
     * Ignores the click unless the player's open container is this screen's f_97732_ and a
     * revision can be computed. Each click gets a new random UUID, so two clicks are distinct
     * requests; latestRequest is stored before sending so the reply can be matched.
     */
    private void act() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.f_36096_ != f_97732_) {
            return;
        }
        String revision = GlyphPressRevision.of(f_97732_);
        if (revision.isEmpty()) {
            return;
        }
        // Cancel while engraving, otherwise start inscribing.
        int action = processing() ? 2 : 1;
        latestRequest = new LoomRequestContext(f_97732_.f_38840_, f_97732_.sessionId(),
            UUID.randomUUID(), revision, GlyphBehavior.digest());
        PacketHandler.sendToServer(new GlyphPressActionPacket(action, latestRequest));
    }

    /** Applies a server result only to the open screen whose request it answers. */
    public static void acceptResult(String reasonCode, LoomRequestContext request) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GlyphPressScreen screen
            && mc.f_91074_ != null && mc.f_91074_.f_36096_ == screen.f_97732_
            && request.equals(screen.latestRequest)) {
            screen.serverNote = screen.resultMessage(reasonCode);
            screen.serverNoteRevision = GlyphPressRevision.of(screen.f_97732_);
            screen.refresh();
        }
    }

    /**
     * Returns null for null, "started" and "cancelled", so those replies leave the normal status
     * line showing. Codes that name a GlyphPressPlan.Reason reuse reasonMessage, with arguments
     * from the current state. Any other code becomes the key "ars_n_spells.glyph_press.result." +
     * code.
     */
    private Component resultMessage(String code) {
        if (code == null || "started".equals(code) || "cancelled".equals(code)) {
            return null;
        }
        for (GlyphPressPlan.Reason reason : GlyphPressPlan.Reason.values()) {
            if (reason.code().equals(code)) {
                return reasonMessage(reason).m_6881_().m_130940_(ChatFormatting.DARK_RED);
            }
        }
        return Component.m_237115_("ars_n_spells.glyph_press.result." + code)
            .m_130940_(ChatFormatting.DARK_RED);
    }

    /**
     * Calls refresh on every invocation, so button and panel track state changes made outside the
     * screen.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        refresh();
    }

    /**
     * identify runs first so the paragraphs and reason arguments use the current scroll. The
     * button stays usable while running, so cancel is always allowed. When idle it is usable only
     * for Reason.OK; otherwise its tooltip explains the reason.
     */
    private void refresh() {
        if (actionButton == null || details == null) {
            return;
        }
        identify();
        // Drop the server note once the press state it was given for has changed.
        if (serverNote != null && !GlyphPressRevision.of(f_97732_).equals(serverNoteRevision)) {
            serverNote = null;
        }
        boolean running = processing();
        actionButton.m_93666_(Component.m_237115_(running
            ? "ars_n_spells.glyph_press.cancel"
            : "ars_n_spells.glyph_press.inscribe"));
        actionButton.f_93623_ = running || f_97732_.reason() == GlyphPressPlan.Reason.OK;
        actionButton.m_257544_(Tooltip.m_257550_(actionButton.f_93623_
            ? Component.m_237115_(running
                ? "ars_n_spells.glyph_press.cancel.tooltip"
                : "ars_n_spells.glyph_press.inscribe.tooltip")
            : reasonMessage()));
        helpButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(help
            ? "ars_n_spells.glyph_press.help.back"
            : "ars_n_spells.glyph_press.help.toggle")));
        // The panel's paragraphs are replaced on each call, not appended.
        details.setParagraphs(help ? helpParagraphs() : detailParagraphs());
    }

    /**
     * Scrolls to the top before refresh swaps the content, so the new text starts from its first
     * line.
     */
    private void toggleHelp() {
        help = !help;
        details.scrollToTop();
        refresh();
        m_7522_(details);
    }

    /**
     * Needs at least four slots because slot 0 is read here and slot indexes up to 3 are used
     * elsewhere. On a new stack, every read field is cleared first, so an empty slot, an absent
     * bridge or a non-OK reading leaves nothing identified.
     */
    private void identify() {
        if (f_97732_.f_38839_.size() < 4) {
            return;
        }
        ItemStack scroll = f_97732_.m_38853_(0).m_7993_();
        if (ItemStack.m_41728_(scroll, identifiedScroll)) {
            return;
        }
        identifiedScroll = scroll.m_41777_();
        // A different scroll starts the details panel from the top.
        if (details != null) {
            details.scrollToTop();
        }
        identified = null;
        readSpell = null;
        readLevel = 0;
        spellName = Component.m_237119_();
        spellIcon = null;
        if (scroll.m_41619_()) {
            return;
        }
        IronGlyphBridge bridge = IronGlyphBridges.get();
        if (!bridge.present()) {
            return;
        }
        IronGlyphBridge.ScrollReading reading = bridge.readScroll(scroll);
        if (reading.kind() == IronGlyphBridge.ScrollReading.Kind.OK && reading.spell() != null) {
            readSpell = reading.spell();
            readLevel = reading.level();
            // When the bridge has no display name, the spell id string is shown.
            spellName = bridge.spellName(reading.spell())
                .orElse(Component.m_237113_(reading.spell().toString()));
            spellIcon = bridge.icon(reading.spell());
            // The catalog is consulted only for levels 1 to 99. A reading at level 0 still shows
            // the name and icon, but identified stays null, so detailParagraphs falls back to the
            // costs-only branches.
            if (reading.level() >= 1 && reading.level() <= 99) {
                identified = ImportedGlyphCatalog.get().byKey(
                    new ImportedGlyphKey(reading.spell(), reading.level())).orElse(null);
            }
        }
    }

    private Component reasonMessage() {
        return reasonMessage(f_97732_.reason());
    }

    /**
     * Fills each reason's translation arguments from live state. NEEDS_CATALYST gets the tier
     * numeral and catalyst count. CAPACITY_TOO_SMALL gets the formatted cost and capacity.
     * NO_ADAPTER gets the spell id and its namespace, or "?". LEVEL_NOT_CATALOGUED gets the read
     * level and the registered maximum, 0 with no spell. LEVEL_ABOVE_LIVE_MAX gets the level and
     * the effective maximum.
     */
    private Component reasonMessage(GlyphPressPlan.Reason reason) {
        return switch (reason) {
            case NEEDS_CATALYST -> Component.m_237110_(reason.messageKey(),
                numeral(f_97732_.tier()), f_97732_.catalysts());
            case CAPACITY_TOO_SMALL -> Component.m_237110_(reason.messageKey(),
                number(f_97732_.sourceCost()), number(f_97732_.capacity()));
            case NO_ADAPTER -> Component.m_237110_(reason.messageKey(),
                readSpell == null ? "?" : readSpell.toString(),
                readSpell == null ? "?" : readSpell.m_135827_());
            case LEVEL_NOT_CATALOGUED -> Component.m_237110_(reason.messageKey(), readLevel,
                readSpell == null ? 0 : ImportedGlyphCatalog.get().registeredMax(readSpell));
            case LEVEL_ABOVE_LIVE_MAX -> Component.m_237110_(reason.messageKey(), readLevel,
                identified == null ? "?" : GlyphBehavior.effectiveMax(identified));
            default -> Component.m_237115_(reason.messageKey());
        };
    }

    /**
     * Reports unavailable with fewer than four slots. While processing, the pause kind chooses the
     * line. Otherwise the line is ready for Reason.OK, or the reason in dark red.
     */
    private Component status() {
        if (f_97732_.f_38839_.size() < 4) {
            return Component.m_237115_("ars_n_spells.glyph_press.status.unavailable");
        }
        if (processing()) {
            return switch (f_97732_.pause()) {
                case AWAITING_SOURCE -> Component.m_237110_(
                    "ars_n_spells.glyph_press.status.awaiting_source",
                    number(Math.max(0, f_97732_.sourceCost() - f_97732_.reserved()))
                ).m_130940_(ChatFormatting.GOLD);
                case OUTPUT_BLOCKED -> Component.m_237115_(
                    "ars_n_spells.glyph_press.status.output_blocked")
                    .m_130940_(ChatFormatting.GOLD);
                case AWAITING_CONFIG -> Component.m_237115_(
                    "ars_n_spells.glyph_press.status.awaiting_config")
                    .m_130940_(ChatFormatting.GOLD);
                // Integer percent, with a zero duration giving 0 rather than a division by zero:
                // progress 30 of duration 120 shows 25.
                default -> Component.m_237110_("ars_n_spells.glyph_press.status.engraving",
                    f_97732_.duration() <= 0 ? 0
                        : f_97732_.progress() * 100 / f_97732_.duration())
                    .m_130940_(ChatFormatting.DARK_AQUA);
            };
        }
        if (f_97732_.reason() == GlyphPressPlan.Reason.OK) {
            return Component.m_237115_("ars_n_spells.glyph_press.status.ready")
                .m_130940_(ChatFormatting.DARK_GREEN);
        }
        return reasonMessage().m_6881_().m_130940_(ChatFormatting.DARK_RED);
    }

    /**
     * Three cases. An identified glyph gives the full summary. With nothing identified and no cost
     * or catalysts, the plate and catalyst slot hints are shown. Otherwise only the costs line
     * appears.
     */
    private List<Component> detailParagraphs() {
        List<Component> paragraphs = new ArrayList<>();
        if (identified != null) {
            paragraphs.add(Component.m_237110_("ars_n_spells.glyph_press.cost_summary",
                f_97732_.catalysts(), number(f_97732_.sourceCost())));
            ItemStack glyph = ImportedGlyphRegistrar.part(identified.key())
                .map(part -> new ItemStack(part.getGlyph())).orElse(ItemStack.f_41583_);
            // Uses the glyph item's name when the part is registered, else the spell name read
            // from the scroll.
            Component glyphName = glyph.m_41619_() ? spellName : glyph.m_41786_();
            // A press tier of 0 or less falls back to the definition's default tier.
            int tier = f_97732_.tier() > 0 ? f_97732_.tier() : identified.defaultTier();
            Component knowledge = Component.m_237115_(
                f_97732_.known() == 1 ? "ars_n_spells.glyph_press.known.short"
                    : "ars_n_spells.glyph_press.unknown.short");
            // known() below 0 drops the knowledge word; 1 means known, and any other value reads
            // as unknown.
            paragraphs.add(f_97732_.known() < 0
                ? Component.m_237110_("ars_n_spells.jei.glyph_press.tier", numeral(tier))
                : Component.m_237110_("ars_n_spells.glyph_press.line.tier", numeral(tier), knowledge));
            paragraphs.add(glyphName);
            paragraphs.add(restriction(identified));
            // Forms sort by path, but FORM_SELF maps to "" so it always comes first.
            paragraphs.add(Component.m_237110_("ars_n_spells.glyph_press.forms",
                names(identified.family().forms().stream()
                    .sorted(Comparator.comparing(id -> id.equals(FORM_SELF)
                        ? "" : id.m_135815_()))
                    .toList())));
            List<ResourceLocation> augments = new ArrayList<>();
            // Amplify is listed only while the level is below the effective maximum, and dampen
            // only when the definition allows it.
            if (identified.level() < GlyphBehavior.effectiveMax(identified)) {
                augments.add(AMPLIFY);
            }
            if (identified.canDampen()) {
                augments.add(DAMPEN);
            }
            paragraphs.add(augments.isEmpty()
                ? Component.m_237115_("ars_n_spells.glyph_press.augments.none")
                : Component.m_237110_("ars_n_spells.glyph_press.augments", names(augments)));
            paragraphs.add(costs());
            double mana = IronGlyphBridges.get().manaCost(identified.spell(), identified.level());
            // Shown only for a finite positive estimate, rounded to the nearest whole number: 37.6
            // shows "38".
            if (Double.isFinite(mana) && mana > 0) {
                paragraphs.add(Component.m_237110_("ars_n_spells.glyph_press.cast_estimate",
                    number((int) Math.round(mana))).m_130940_(ChatFormatting.DARK_GRAY));
            }
            if (GlyphBehavior.requiresLearning(identified)) {
                paragraphs.add(Component.m_237115_("tooltip.ars_n_spells.glyph.requires_learning")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            }
        } else if (f_97732_.sourceCost() <= 0 && f_97732_.catalysts() <= 0) {
            paragraphs.add(Component.m_237115_("ars_n_spells.glyph_press.slot.plate"));
            paragraphs.add(Component.m_237115_("ars_n_spells.glyph_press.slot.catalyst"));
        } else {
            paragraphs.add(costs());
        }
        return paragraphs;
    }

    /**
     * The key suffix is the family name in lower case. Non-instant glyphs add the cast time in
     * seconds at 20 ticks each, to one decimal: 30 ticks gives "1.5", and no positive tick count
     * gives "?". Continuous glyphs use the channels wording, others the charges wording.
     */
    private Component restriction(ImportedGlyphDefinition definition) {
        MutableComponent line = Component.m_237115_("tooltip.ars_n_spells.glyph.restriction."
            + definition.family().name().toLowerCase(Locale.ROOT)).m_6881_();
        if (!definition.instant()) {
            int ticks = IronGlyphBridges.get()
                .castTimeTicks(definition.spell(), definition.level());
            String seconds = ticks > 0 ? String.format(Locale.ROOT, "%.1f", ticks / 20.0) : "?";
            line.m_130946_(". ").m_7220_(Component.m_237110_(definition.continuous()
                ? "ars_n_spells.glyph_press.channels"
                : "ars_n_spells.glyph_press.charges", seconds));
        }
        return line;
    }

    /**
     * The held count comes from slot 2, the catalyst slot in renderSlotHints' order, and is 0 when
     * that slot does not exist. Available source counts stored plus reserved.
     */
    private Component costs() {
        int held = f_97732_.f_38839_.size() > 2
            ? f_97732_.m_38853_(2).m_7993_().m_41613_() : 0;
        return Component.m_237110_("ars_n_spells.glyph_press.costs", f_97732_.catalysts(), held,
            number(f_97732_.sourceCost()), number(f_97732_.source() + f_97732_.reserved()));
    }

    private List<Component> helpParagraphs() {
        List<Component> paragraphs = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            paragraphs.add(Component.m_237115_("ars_n_spells.glyph_press.help." + i));
        }
        return paragraphs;
    }

    /**
     * Joins the ids with ", ", using each registered part's locale name; an unregistered id shows
     * its path.
     */
    private static Component names(List<ResourceLocation> parts) {
        MutableComponent joined = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) joined.m_130946_(", ");
            AbstractSpellPart part = GlyphRegistry.getSpellPart(parts.get(i));
            joined.m_7220_(part == null ? Component.m_237113_(parts.get(i).m_135815_())
                : Component.m_237113_(part.getLocaleName()));
        }
        return joined;
    }

    private static String numeral(int tier) {
        // Tiers below 1 are shown as tier 1.
        return ImportedGlyphDefinition.Numerals.roman(Math.max(1, tier));
    }

    private static String number(int value) {
        // Formats with the root locale so grouping does not depend on the player's locale: 12345
        // shows "12,345".
        return NumberFormat.getIntegerInstance(Locale.ROOT).format(value);
    }

    @Override
    public Component m_142562_() {
        return CommonComponents.m_267603_(f_96539_, status());
    }

    /**
     * After the inherited drawing, a few hover zones add tooltips. The gauge, status and spell-row
     * zones form one else-if chain, so at most one of those shows. The preview tooltip and slot
     * hints are checked separately and can stack with them.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
        int px = f_97735_ + PREVIEW_X;
        int py = f_97736_ + PREVIEW_Y;
        if (mouseX >= px && mouseX < px + 16 && mouseY >= py && mouseY < py + 16
            && !preview().m_41619_()) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237115_("ars_n_spells.glyph_press.preview")
                .m_130940_(ChatFormatting.GRAY));
            lines.add(preview().m_41786_());
            if (identified != null) {
                ImportedGlyphTooltip.append(identified, lines);
            }
            g.m_280666_(f_96547_, lines, mouseX, mouseY);
        }
        int gx = f_97735_ + GAUGE_X;
        int gy = f_97736_ + GAUGE_Y;
        // The gauge zone extends one pixel above and below the bar.
        if (inside(mouseX, mouseY, gx, gy - 1, GAUGE_W, GAUGE_H + 2)) {
            g.m_280557_(f_96547_, Component.m_237110_(
                "ars_n_spells.glyph_press.source_gauge",
                number(f_97732_.source()), number(f_97732_.capacity()), number(f_97732_.reserved())),
                mouseX, mouseY);
        } else if (inside(mouseX, mouseY, f_97735_ + PANEL_X, f_97736_ + PANEL_Y - 13,
            PANEL_W, 11) || inside(mouseX, mouseY, f_97735_ + ARROW_X, f_97736_ + ARROW_Y,
            22, 15)) {
            // The server note takes priority over the computed status, matching the status line
            // drawn in m_280003_.
            g.m_280557_(f_96547_, serverNote != null ? serverNote : status(), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, f_97735_ + ICON_X, f_97736_ + ICON_Y, 174, 18)) {
            List<Component> lines = new ArrayList<>();
            if (!spellName.getString().isEmpty()) {
                lines.add(spellName);
            }
            if (identified != null) {
                lines.add(Component.m_237110_("ars_n_spells.glyph_press.scroll_detail",
                    ImportedGlyphTooltip.schoolName(identified), identified.level()));
            }
            // With no name or definition, shows the raw stack name, or the no-scroll hint when
            // slot 0 is empty.
            if (lines.isEmpty()) {
                lines.add(f_97732_.m_38853_(0).m_6657_()
                    ? f_97732_.m_38853_(0).m_7993_().m_41786_()
                    : Component.m_237115_("ars_n_spells.glyph_press.reason.no_scroll"));
            }
            g.m_280666_(f_96547_, lines, mouseX, mouseY);
        }
        renderSlotHints(g, mouseX, mouseY);
    }

    /** Shows what belongs in each empty press slot under the mouse. */
    private void renderSlotHints(GuiGraphics g, int mouseX, int mouseY) {
        String[] names = {"scroll", "plate", "catalyst", "output"};
        for (int i = 0; i < names.length; i++) {
            Slot slot = f_97732_.m_38853_(i);
            if (!slot.m_6657_() && inside(mouseX, mouseY,
                f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_, 16, 16)) {
                g.m_280557_(f_96547_, Component.m_237115_(
                    "ars_n_spells.glyph_press.slot." + names[i]), mouseX, mouseY);
            }
        }
    }

    /**
     * Half-open bounds: x=10 and w=16 cover mx 10 through 25.
     */
    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Empty unless the identified glyph has a registered spell part.
     */
    private ItemStack preview() {
        if (identified == null) {
            return ItemStack.f_41583_;
        }
        return ImportedGlyphRegistrar.part(identified.key())
            .map(part -> new ItemStack(part.getGlyph()))
            .orElse(ItemStack.f_41583_);
    }

    /**
     * Draws every slot frame, then tints slots 0 to 2 with a quarter-alpha violet while
     * processing. The arrow shows no progress unless processing.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        VanillaGui.panel(g, x, y, f_97726_, f_97727_);
        for (int i = 0; i < f_97732_.f_38839_.size(); i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            int sx = x + slot.f_40220_;
            int sy = y + slot.f_40221_;
            VanillaGui.slot(g, sx, sy);
        }
        // While processing, tint the three input slots whether or not they
        // hold a stack.
        if (processing()) {
            for (int i = 0; i <= 2
                && i < f_97732_.f_38839_.size(); i++) {
                Slot slot = f_97732_.f_38839_.get(i);
                g.m_280509_(x + slot.f_40220_, y + slot.f_40221_,
                    x + slot.f_40220_ + 16, y + slot.f_40221_ + 16, 0x408b5cf6);
            }
        }
        VanillaGui.progressArrow(g, x + ARROW_X, y + ARROW_Y,
            processing() ? f_97732_.progress() : 0, f_97732_.duration());
        drawSpell(g, x, y);
        drawPreview(g, x + PREVIEW_X, y + PREVIEW_Y);
        drawGauge(g, x + GAUGE_X, y + GAUGE_Y);
    }

    /**
     * With nothing read, shows a grey prompt of the slot item's name or the no-scroll hint,
     * width-limited to 174. Otherwise draws the icon, falling back when missing, plus the name and
     * school/level line clipped to 154.
     */
    private void drawSpell(GuiGraphics g, int x, int y) {
        int textWidth = 154;
        if (identified == null && spellIcon == null) {
            Component prompt = f_97732_.m_38853_(0)
                .m_7993_().m_41619_()
                ? Component.m_237115_("ars_n_spells.glyph_press.reason.no_scroll")
                : f_97732_.m_38853_(0).m_7993_().m_41786_();
            g.m_280056_(f_96547_, VanillaGui.ellipsize(f_96547_, prompt.getString(), 174),
                x + ICON_X, y + ICON_Y + 4, 0x505050, false);
            return;
        }
        ResourceLocation icon = spellIcon != null && iconPresent(spellIcon)
            ? spellIcon : FALLBACK_ICON;
        g.m_280163_(icon, x + ICON_X, y + ICON_Y, 0f, 0f, 16, 16, 16, 16);
        g.m_280056_(f_96547_, VanillaGui.ellipsize(f_96547_, spellName.getString(), textWidth),
            x + NAME_X, y + NAME_Y, 0x404040, false);
        if (identified != null) {
            Component detail = Component.m_237110_("ars_n_spells.glyph_press.scroll_detail",
                ImportedGlyphTooltip.schoolName(identified), identified.level());
            g.m_280056_(f_96547_, VanillaGui.ellipsize(f_96547_, detail.getString(), textWidth),
                x + NAME_X, y + DETAIL_Y, 0x505050, false);
        }
    }

    private void drawPreview(GuiGraphics g, int x, int y) {
        // Dashed border around the preview slot.
        for (int i = 0; i < 18; i += 2) {
            g.m_280509_(x - 1 + i, y - 1, x + i, y, 0xff8b8b8b);
            g.m_280509_(x - 1 + i, y + 16, x + i, y + 17, 0xff8b8b8b);
            g.m_280509_(x - 1, y - 1 + i, x, y + i, 0xff8b8b8b);
            g.m_280509_(x + 16, y - 1 + i, x + 17, y + i, 0xff8b8b8b);
        }
        ItemStack preview = preview();
        if (preview.m_41619_()) {
            return;
        }
        g.m_280203_(preview, x, y);
        // Overlays a half-alpha grey fill so the preview item is drawn dimmed.
        g.m_285944_(RenderType.m_285811_(), x, y, x + 16, y + 16, 0x80c6c6c6);
    }

    /**
     * The inner bar is GAUGE_W - 2 = 214 px. Reserved source fills right after stored source and
     * is clamped so the two never exceed 214. Long arithmetic avoids overflow, and capacity is at
     * least 1. Example: capacity 10000, source 5000 and reserved 2000 give 107 and 42 px. A cost
     * of 7500 puts the black mark at offset 1 + 160.
     */
    private void drawGauge(GuiGraphics g, int x, int y) {
        VanillaGui.inset(g, x, y, GAUGE_W, GAUGE_H);
        int capacity = Math.max(1, f_97732_.capacity());
        int inner = GAUGE_W - 2;
        int stored = Math.min(inner, (int) ((long) f_97732_.source() * inner / capacity));
        int reserved = Math.min(inner - stored,
            (int) ((long) f_97732_.reserved() * inner / capacity));
        if (stored > 0) {
            g.m_280509_(x + 1, y + 1, x + 1 + stored, y + GAUGE_H - 1, 0xffb57edc);
        }
        if (reserved > 0) {
            g.m_280509_(x + 1 + stored, y + 1, x + 1 + stored + reserved,
                y + GAUGE_H - 1, 0xff6a3d9a);
        }
        int needed = f_97732_.sourceCost();
        // No mark when the cost is 0 or exceeds capacity, since it would fall outside the bar.
        if (needed > 0 && needed <= capacity) {
            int mark = x + 1 + (int) ((long) needed * inner / capacity);
            g.m_280509_(mark, y, mark + 1, y + GAUGE_H, 0xff000000);
        }
    }

    private boolean iconPresent(ResourceLocation icon) {
        return iconPresence.computeIfAbsent(icon, id ->
            Minecraft.m_91087_().m_91098_().m_213713_(id).isPresent());
    }

    /**
     * Coordinates here omit the f_97735_/f_97736_ offsets that the hover zones in m_88315_ add.
     * The status line is drawn at PANEL_Y - 12 and colored red for a server note, teal while
     * processing, green when ready and red otherwise.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280056_(f_96547_,
            VanillaGui.ellipsize(f_96547_, f_96539_.getString(), f_97726_ - 36),
            f_97728_, f_97729_, 0x404040, false);
        Component shown = serverNote != null ? serverNote : status();
        int color = serverNote != null ? 0xa02020
            : processing() ? 0x276778
            : f_97732_.reason() == GlyphPressPlan.Reason.OK ? 0x2e6c32 : 0xa02020;
        g.m_280056_(f_96547_, VanillaGui.ellipsize(f_96547_, shown.getString(), PANEL_W),
            PANEL_X, PANEL_Y - 12, color, false);
        g.m_280056_(f_96547_,
            VanillaGui.ellipsize(f_96547_, f_169604_.getString(), 162),
            f_97730_, f_97731_, 0x404040, false);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        latestRequest = null;
        super.m_7379_();
    }
}
