// Stand-in for Ars Nouveau's GlyphRegistry: the spell-part map (id -> part) and the glyph-item map
// (id -> glyph item supplier) that addons fill before items register, and the parts every player starts with.
// A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.registry;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.common.items.Glyph;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class GlyphRegistry {
    private static final Map<ResourceLocation, AbstractSpellPart> SPELLPART_MAP = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Supplier<Glyph>> GLYPH_ITEM_MAP = new ConcurrentHashMap<>();

    private GlyphRegistry() {}

    public static Map<ResourceLocation, AbstractSpellPart> getSpellpartMap() {
        return SPELLPART_MAP;
    }

    public static Map<ResourceLocation, Supplier<Glyph>> getGlyphItemMap() {
        return GLYPH_ITEM_MAP;
    }

    /** The parts every player knows from the start: the three forms. */
    public static List<AbstractSpellPart> getDefaultStartingSpells() {
        return List.of(MethodProjectile.INSTANCE, MethodTouch.INSTANCE, MethodSelf.INSTANCE);
    }

    public static AbstractSpellPart getSpellPart(ResourceLocation id) {
        return SPELLPART_MAP.get(id);
    }

    /** Adds a part and its glyph item under the part's id. */
    public static <T extends AbstractSpellPart> T registerSpell(T part) {
        SPELLPART_MAP.put(part.getRegistryName(), part);
        GLYPH_ITEM_MAP.put(part.getRegistryName(), part::getGlyph);
        return part;
    }
}
