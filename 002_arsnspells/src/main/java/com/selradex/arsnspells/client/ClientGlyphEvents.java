/*
 * Client-side hooks that keep imported glyph state in step with the server connection and register
 * the glyph press and blank glyph plate as basic crafting entries in the documentation. Logging in
 * and out clears the client glyph behavior state. Logging out also signals the glyph press recipes
 * that behavior changed, and so does every tag update that arrives from the server.
 * registerItemProperties is not an event handler and is called on its own.
 */
package com.selradex.arsnspells.client;

import com.hollingsworth.arsnouveau.api.documentation.ReloadDocumentationEvent;
import com.hollingsworth.arsnouveau.api.registry.DocumentationRegistry;
import com.hollingsworth.arsnouveau.setup.registry.Documentation;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphPressRecipes;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModItemsRegistry;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class ClientGlyphEvents {
    /**
     * Item model property id; its value is computed on every lookup, so a glyph's model follows
     * behavior availability without registering again.
     */
    public static final ResourceLocation DORMANT_PROPERTY =
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "dormant");

    private ClientGlyphEvents() {}

    @SubscribeEvent
    public static void onDocumentation(ReloadDocumentationEvent.AddEntries event) {
        Documentation.addBasicItem(ModBlocksRegistry.GLYPH_PRESS_ITEM.get(),
                DocumentationRegistry.CRAFTING);
        Documentation.addBasicItem(ModItemsRegistry.blankGlyphPlate().get(),
                DocumentationRegistry.CRAFTING);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the behavior state first and then signals the press recipes, so the signal comes
        // after the cleared state.
        GlyphBehavior.clearClient();
        GlyphPressRecipes.behaviourChanged();
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clears only; the recipe signal for the new connection comes from the server's tag packet
        // handled below.
        GlyphBehavior.clearClient();
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Only tags received from the server count; other update causes return before the recipe
        // signal.
        if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) {
            return;
        }
        GlyphPressRecipes.behaviourChanged();
    }

    /** Registers the dormant property for every imported glyph: 1 when its behavior is unavailable, else 0. */
    public static void registerItemProperties() {
        // Registers one property per imported glyph item. The lambda returns 1.0 when the behavior
        // is unavailable and 0.0 otherwise.
        ImportedGlyphRegistration.effects().values().forEach(effect ->
                ItemProperties.register(effect.getGlyph(), DORMANT_PROPERTY, (stack, level, entity, seed) ->
                        effect.behavior().available() ? 0.0f : 1.0f));
    }
}
