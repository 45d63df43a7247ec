package com.selradex.arsnspells.client.icons;

import com.mojang.serialization.MapCodec;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.util.Optional;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Adds one atlas sprite per imported glyph.
 *
 * <p><b>Resolution order per spell:</b>
 * <ol>
 *   <li>the catalog's icon override, if that texture exists;</li>
 *   <li>the spell's own icon at {@code textures/gui/spell_icons/<path>.png};</li>
 *   <li>the generic fallback icon.</li>
 * </ol>
 */
public final class IronGlyphIconSource implements SpriteSource {
    /**
     * A unit codec, so the atlas entry takes no fields.
     */
    public static final MapCodec<IronGlyphIconSource> CODEC = MapCodec.unit(IronGlyphIconSource::new);
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ars_n_spells", "iron_glyph_icons");

    /**
     * Null until setType() is called at registration.
     */
    static SpriteSourceType type;

    public static void setType(SpriteSourceType registered) {
        type = registered;
    }

    private static final ResourceLocation FALLBACK =
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "textures/item/iron_glyph/fallback_icon.png");

    @Override
    public void run(ResourceManager resourceManager, SpriteSource.Output output) {
        // Looked up once per run and shared by every entry that needs it.
        Optional<Resource> fallback = resourceManager.getResource(FALLBACK);
        for (CatalogEntry entry : ImportedGlyphCatalog.get().entries()) {
            ResourceLocation iconId = entry.spellId();
            // The spell's namespace is part of the sprite path so that spells from different
            // namespaces do not collide. For example, foo:bar becomes
            // ars_n_spells:item/iron_glyph_icon/foo/bar.
            ResourceLocation spriteId = ResourceLocation.fromNamespaceAndPath("ars_n_spells",
                    "item/iron_glyph_icon/" + iconId.getNamespace() + "/" + iconId.getPath());
            Optional<Resource> resource = entry.icon() == null
                    ? Optional.empty() : resourceManager.getResource(entry.icon());
            // No override, or it does not exist: try the spell's own icon.
            if (resource.isEmpty()) {
                resource = resourceManager.getResource(ResourceLocation.fromNamespaceAndPath(
                        iconId.getNamespace(), "textures/gui/spell_icons/" + iconId.getPath() + ".png"));
            }
            // Neither found: use the generic fallback icon, if present.
            Optional<Resource> icon = resource.isPresent() ? resource : fallback;
            // If the fallback texture is also missing, no sprite is added for this glyph.
            icon.ifPresent(found -> output.add(spriteId, found));
        }
    }

    @Override
    public SpriteSourceType type() {
        return type;
    }
}
