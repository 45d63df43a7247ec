// Stand-in for Ars Nouveau's layout of the spell book palette: the glyphs in pages of up to thirty, a page shown
// as a grid of glyph buttons that put their glyph into the spell. A stand-in written from this mod's call sites;
// not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui.book;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.client.gui.buttons.GlyphButton;

import java.util.ArrayList;
import java.util.List;

public class GlyphFormatter {
    private static final int PER_PAGE = 30;
    private static final int PER_ROW = 10;

    private final GuiSpellBook screen;
    private List<List<AbstractSpellPart>> pages = List.of();

    public GlyphFormatter(GuiSpellBook screen) {
        this.screen = screen;
    }

    public void buildPages(List<AbstractSpellPart> glyphs) {
        pages = new ArrayList<>();
        for (int first = 0; first < glyphs.size(); first += PER_PAGE) {
            pages.add(List.copyOf(glyphs.subList(first, Math.min(glyphs.size(), first + PER_PAGE))));
        }
    }

    int pageCount() {
        return pages.size();
    }

    public void layoutAllGlyphs(int page) {
        List<GlyphButton> shown = new ArrayList<>();
        List<AbstractSpellPart> glyphs = page < pages.size() ? pages.get(page) : List.of();
        for (int i = 0; i < glyphs.size(); i++) {
            shown.add(new GlyphButton(screen.bookLeft + 20 + 24 * (i % PER_ROW), screen.bookTop + 32 + 20 * (i / PER_ROW),
                    glyphs.get(i), screen::onGlyphClick));
        }
        screen.showGlyphs(shown);
    }
}
