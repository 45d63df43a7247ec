/*
 * Reads a JSON item model for the imported_glyph loader, which carries an icon id and a level of
 * at least 1, and bakes it into an item model. At bake time the shared plate texture is turned
 * into item layer quads. The icon is laid flat on both faces, with FALLBACK_RUNE used when the
 * icon resolves to the missing sprite. Levels up to MARKED_LEVELS get an extra overlay on the
 * south face only. Every texture is fetched from one atlas through the baker's sprite getter, and
 * the plate also supplies the particle sprite.
 */
package com.selradex.arsnspells.client.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraftforge.client.model.IModelBuilder;
import net.minecraftforge.client.model.geometry.IGeometryBakingContext;
import net.minecraftforge.client.model.geometry.IGeometryLoader;
import net.minecraftforge.client.model.geometry.IUnbakedGeometry;
import net.minecraftforge.client.model.geometry.UnbakedGeometryHelper;

import org.joml.Vector3f;

/**
 * Item model for imported glyphs: a shared plate with the glyph's icon on
 * both faces and, for low levels, a level marker overlay. The icon texture is
 * resolved through the atlas at bake time.
 */
public final class ImportedGlyphGeometry implements IUnbakedGeometry<ImportedGlyphGeometry> {

    public static final String LOADER_NAME = "imported_glyph";

    /** The shared plate texture. */
    public static final ResourceLocation PLATE =
            new ResourceLocation("ars_n_spells", "item/imported_glyph/plate");

    /** Fallback when a glyph's icon texture fails to resolve. */
    public static final ResourceLocation FALLBACK_RUNE =
            new ResourceLocation("ars_n_spells", "item/imported_glyph/rune");

    /** Levels up to this value get a level marker overlay. */
    public static final int MARKED_LEVELS = 10;

    /**
     * Loader entry point; the constructor is private, so every instance comes from read.
     */
    public static final IGeometryLoader<ImportedGlyphGeometry> LOADER = ImportedGlyphGeometry::read;

    /**
     * The icon texture id as written in the model JSON; it may name a texture that does not exist,
     * and bake handles that case.
     */
    private final ResourceLocation icon;
    /**
     * Always at least 1, enforced by read; it picks which level_N overlay, if any, is drawn.
     */
    private final int level;

    private ImportedGlyphGeometry(ResourceLocation icon, int level) {
        this.icon = icon;
        this.level = level;
    }

    private static ImportedGlyphGeometry read(JsonObject json, JsonDeserializationContext context)
            throws JsonParseException {
        ResourceLocation icon = ResourceLocation.m_135820_(GsonHelper.m_13906_(json, "icon"));
        // A null id is rejected with a parse error that quotes the raw JSON value, so the problem
        // surfaces at load time rather than during bake.
        if (icon == null) {
            throw new JsonParseException("imported_glyph: invalid icon " + json.get("icon"));
        }
        int level = GsonHelper.m_13927_(json, "level");
        // Levels 0 and below are rejected, so the overlay lookup in bake only ever builds names
        // from level_1 upward.
        if (level < 1) {
            throw new JsonParseException("imported_glyph: invalid level " + level);
        }
        return new ImportedGlyphGeometry(icon, level);
    }

    @Override
    public BakedModel bake(IGeometryBakingContext context, ModelBaker baker,
                           Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelState,
                           ItemOverrides overrides, ResourceLocation modelLocation) {
        TextureAtlasSprite plate = sprite(spriteGetter, PLATE);
        TextureAtlasSprite front = sprite(spriteGetter, icon);
        // Only the icon gets a fallback: if FALLBACK_RUNE is missing as well, that missing sprite
        // is used as is, and a missing plate is never replaced.
        if (missing(front)) {
            front = sprite(spriteGetter, FALLBACK_RUNE);
        }
        // The plate also serves as the particle sprite.
        IModelBuilder<?> builder = IModelBuilder.of(
                context.useAmbientOcclusion(),
                context.useBlockLight(),
                context.isGui3d(),
                context.getTransforms(),
                overrides,
                plate,
                context.getRenderType(context.getRenderTypeHint()));
        // The sprite function ignores the requested material and always returns the plate, so
        // every generated layer quad is textured with it.
        for (BakedQuad quad : UnbakedGeometryHelper.bakeElements(
                UnbakedGeometryHelper.createUnbakedItemElements(0, plate.m_245424_()),
                ignored -> plate, modelState, modelLocation)) {
            builder.addUnculledFace(quad);
        }
        // The icon is drawn on both faces, just in front of and behind the plate.
        flat(builder, front, 2f, 2f, 14f, 14f, 8.6f, Direction.SOUTH, modelState, modelLocation);
        flat(builder, front, 2f, 2f, 14f, 14f, 7.4f, Direction.NORTH, modelState, modelLocation);
        // For example, level 3 looks up item/imported_glyph/level_3 and draws it full-size at z
        // 8.7, in front of the south icon at 8.6. Level 11 and above get no overlay, and an
        // overlay texture that is absent is skipped silently.
        if (level <= MARKED_LEVELS) {
            TextureAtlasSprite glyph = sprite(spriteGetter,
                    new ResourceLocation("ars_n_spells", "item/imported_glyph/level_" + level));
            if (!missing(glyph)) {
                flat(builder, glyph, 0f, 0f, 16f, 16f, 8.7f, Direction.SOUTH, modelState, modelLocation);
            }
        }
        return builder.build();
    }

    private static void flat(IModelBuilder<?> builder, TextureAtlasSprite sprite,
                             float x0, float y0, float x1, float y1, float z,
                             Direction side, ModelState modelState, ResourceLocation modelLocation) {
        // With no cull direction and tint index -1, the face is never culled or tinted; its UV
        // spans the whole sprite with no rotation.
        BlockElementFace face = new BlockElementFace(null, -1, "#face",
                new BlockFaceUV(new float[] {0f, 0f, 16f, 16f}, 0));
        // From and to share the same z, which makes a zero-thickness element that only carries the
        // single face on side.
        BlockElement element = new BlockElement(
                new Vector3f(x0, y0, z), new Vector3f(x1, y1, z),
                Map.of(side, face), null, true);
        builder.addUnculledFace(UnbakedGeometryHelper.bakeElementFace(
                element, face, sprite, side, modelState, modelLocation));
    }

    /**
     * Every lookup uses the same atlas, so any texture named in this class must be stitched into
     * it.
     */
    private static TextureAtlasSprite sprite(Function<Material, TextureAtlasSprite> spriteGetter,
                                             ResourceLocation id) {
        return spriteGetter.apply(new Material(TextureAtlas.f_118259_, id));
    }

    /**
     * A null result also counts as missing, so callers can fall back or skip without a separate
     * null check.
     */
    private static boolean missing(TextureAtlasSprite sprite) {
        return sprite == null || MissingTextureAtlasSprite.m_118071_().equals(sprite.m_245424_().m_246162_());
    }
}
