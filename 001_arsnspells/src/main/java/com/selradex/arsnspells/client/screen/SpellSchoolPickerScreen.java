/*
 * A modal grid that lets the player pick one spell school key or the empty "Automatic" key, then
 * hands the choice back. The constructor normalizes the incoming key and opens on the page that
 * holds it. rebuild lays out the Automatic button, up to eight school buttons for the current
 * page, and the paging and done buttons. Clicking a school only sets selected. m_7379_ reports
 * selected through accept and then calls parent.returnFromPicker.
 */
package com.selradex.arsnspells.client.screen;

import com.selradex.arsnspells.spell.SpellSchoolChoice;
import com.selradex.arsnspells.spell.SpellSchoolNames;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Paged school selector with an "Automatic" entry above a two-column grid of installed schools.
 */
public final class SpellSchoolPickerScreen extends VanillaPanelScreen {

    private static final int WIDTH = 300;
    private static final int HEIGHT = 218;

    private static final int COLS = 2;
    private static final int ROWS = 4;
    /**
     * Eight schools per page; rebuild and the footer's page count both derive from this.
     */
    private static final int PAGE_SIZE = COLS * ROWS;

    private final SpellLoomScreen parent;
    private final Consumer<String> accept;
    private final Component automaticLabel;
    /**
     * The list is read once per screen instance, so page indexes stay consistent while it is open.
     */
    private final List<String> schools = SpellSchoolChoice.supportedSchools();

    private String selected;
    private int page;

    private int left;
    private int top;

    SpellSchoolPickerScreen(SpellLoomScreen parent, String selected, Component automaticLabel,
                            Consumer<String> accept) {
        super(Component.m_237115_("ars_n_spells.school_picker.title"));
        this.parent = parent;
        this.selected = SpellSchoolChoice.normalize(selected);
        this.automaticLabel = automaticLabel;
        this.accept = accept;
        int index = schools.indexOf(this.selected);
        // Opens on the page holding the current choice; for example, index 10 gives page 10 / 8 =
        // 1, while an unknown or empty key gives page 0.
        this.page = index < 0 ? 0 : index / PAGE_SIZE;
    }

    @Override
    protected void m_7856_() {
        this.left = (this.f_96543_ - WIDTH) / 2;
        this.top = (this.f_96544_ - HEIGHT) / 2;
        rebuild();
    }

    /**
     * Called again by the back and next handlers after they change page, so the whole widget set
     * is laid out afresh for the new page.
     */
    private void rebuild() {
        // Runs before any widget is added, so buttons from the previous page do not stack under
        // the new ones.
        m_169413_();
        boolean allowed = SpellSchoolChoice.overridesAllowed();
        // The Automatic entry uses key "" and is always enabled, while school buttons follow
        // overridesAllowed.
        m_142416_(new SchoolButton(left + 8, top + 52, 284, "", automaticLabel, true));
        int start = page * PAGE_SIZE;
        for (int i = start; i < Math.min(schools.size(), start + PAGE_SIZE); i++) {
            int cell = i - start;
            String key = schools.get(i);
            // Cells fill row by row; for example, cell 5 sits in column 1, row 2, at left+152,
            // top+120.
            m_142416_(new SchoolButton(
                    left + 8 + (cell % COLS) * 144,
                    top + 76 + (cell / COLS) * 22, 140, key, SpellSchoolNames.name(key), allowed));
        }
        Button previous = m_142416_(Button.m_253074_(Component.m_237115_("gui.back"),
                button -> { page--; rebuild(); })
                .m_252987_(left + 8, top + 190, 64, 20).m_253136_());
        previous.f_93623_ = page > 0;
        Button next = m_142416_(Button.m_253074_(
                        Component.m_237115_("ars_n_spells.icon_picker.next"),
                        button -> { page++; rebuild(); })
                .m_252987_(left + 78, top + 190, 64, 20).m_253136_());
        // Next is enabled only if a later page has entries; with exactly 8 schools, 0 + 8 < 8 is
        // false.
        next.f_93623_ = start + PAGE_SIZE < schools.size();
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"),
                button -> m_7379_())
                .m_252987_(left + 198, top + 190, 94, 20).m_253136_());
    }

    @Override
    public void m_86600_() {
        // Closes the picker when f_91074_ is gone or its f_36096_ no longer matches
        // parent.m_6262_().
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != parent.m_6262_()) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // The done button routes here, so the current choice is delivered before control returns
        // to the parent.
        accept.accept(selected);
        parent.returnFromPicker();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderPanel(graphics, mouseX, mouseY, partialTick, left, top, WIDTH, HEIGHT);
        graphics.m_280614_(f_96547_, f_96539_, left + 8, top + 7,
                4210752, false);
        VanillaGui.wrapped(graphics, f_96547_,
                Component.m_237115_("ars_n_spells.school_picker.help"),
                left + 8, top + 19, 284, 5263440);
        // The footer checks overridesAllowed before the empty list. The page count rounds up, so 9
        // schools give (9 + 7) / 8 = 2 pages.
        Component footer = !SpellSchoolChoice.overridesAllowed()
                ? Component.m_237115_("ars_n_spells.school_picker.disabled")
                : schools.isEmpty()
                ? Component.m_237115_("ars_n_spells.school_picker.none_installed")
                : Component.m_237110_("ars_n_spells.school_picker.page",
                page + 1, Math.max(1, (schools.size() + PAGE_SIZE - 1) / PAGE_SIZE), schools.size());
        graphics.m_280056_(f_96547_, VanillaGui.ellipsize(f_96547_, footer.getString(), 284),
                left + 8, top + 167, 5263440, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private final class SchoolButton extends Button {
        private final String key;

        SchoolButton(int x, int y, int width, String key, Component label, boolean enabled) {
            super(x, y, width, 20, label,
                    button -> selected = key, Button.f_252438_);
            this.key = key;
            this.f_93623_ = enabled;
            m_257544_(Tooltip.m_257550_(key.isEmpty()
                    ? Component.m_237115_("ars_n_spells.school_picker.automatic_help")
                    : Component.m_237110_("ars_n_spells.school_picker.school_help",
                    label, key)));
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            // The entry whose key equals selected gets a white outline and corner mark. The
            // Automatic entry is marked only when selected is "".
            if (key.equals(selected)) {
                graphics.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, -1);
                graphics.m_280509_(m_252754_() + 2, m_252907_() + 2,
                        m_252754_() + 5, m_252907_() + 3, -1);
                graphics.m_280509_(m_252754_() + 2, m_252907_() + 2,
                        m_252754_() + 3, m_252907_() + 5, -1);
            }
        }

        @Override
        public void m_168797_(NarrationElementOutput output) {
            super.m_168797_(output);
            // Adds a selected hint to narration on the same condition as the visual mark.
            if (key.equals(selected)) {
                output.m_169146_(NarratedElementType.HINT,
                        Component.m_237115_("ars_n_spells.icon_picker.selected"));
            }
        }
    }
}
