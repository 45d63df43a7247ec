package com.selradex.arsnspells.client.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * What the glyph-browser panel needs from Ars Nouveau's spell editor.
 */
public interface ArsGlyphEditorHost {
    /** The browser controller belonging to this editor. */
    BrowserController browserController();

    /** The spell parts the caster currently knows. */
    Collection<AbstractSpellPart> browserKnowledge();

    /** The caster's book tier. */
    int browserBookTier();

    /** Whether the editor's book is a creative one. */
    boolean browserCreative();

    /** True while the editor still owns its caster's book. */
    boolean browserOwnsBook();

    /** Why the part cannot be inserted, or {@code null} if it can. */
    @Nullable
    Component browserError(AbstractSpellPart part);

    /** Insert the part into the editor's spell. */
    void browserInsert(AbstractSpellPart part);

    /** Ask the editor to rebuild its palette after imported-glyph readiness changes. */
    void browserRefreshPalette();

    /** Read-only draft fingerprint for detecting insertion without coupling to Ars storage. */
    List<?> browserDraft();

    /** The editor's current search text. */
    String browserQuery();
}
