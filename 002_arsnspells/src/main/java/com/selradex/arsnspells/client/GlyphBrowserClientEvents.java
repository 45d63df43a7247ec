/*
 * Ticks the glyph browser controller of an open editor host screen once per client tick. For other
 * spell book screens it logs a warning at most once. It also counts recipe updates, so callers can
 * compare revision numbers to tell when recipes changed.
 */
package com.selradex.arsnspells.client;

import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;
import com.selradex.arsnspells.ArsNSpells;
import com.selradex.arsnspells.client.glyph.ArsGlyphEditorHost;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;

@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class GlyphBrowserClientEvents {
    /**
     * Latches true after the first warning and is never reset here, so the warning is logged once
     * per run.
     */
    private static boolean unsupportedReported;
    /**
     * Starts at 0 and increments on each recipe update.
     */
    private static long recipeRevision;

    @SubscribeEvent
    public static void recipesUpdated(RecipesUpdatedEvent event) {
        recipeRevision++;
    }

    public static long recipeRevision() {
        return recipeRevision;
    }

    private GlyphBrowserClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen instanceof ArsGlyphEditorHost host && host.browserController() != null) {
            host.browserController().tick();
            // Returning here keeps a host with a controller from ever reaching the warning; a host
            // whose controller is null falls through.
            return;
        }
        // Matches GuiSpellBook or any class whose lowercased simple name contains "spellbook";
        // "MySpellBookScreen" becomes "myspellbookscreen" and matches.
        if (!unsupportedReported && screen != null
                && (screen instanceof GuiSpellBook
                || screen.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("spellbook"))) {
            unsupportedReported = true;
            ArsNSpells.LOGGER.warn("[GlyphBrowser] unsupported spell editor {}; preserving its native imported-glyph behavior",
                    screen.getClass().getName());
        }
    }
}
