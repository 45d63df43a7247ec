/*
 * Holds one stored cross-mod spell entry and the codec that writes it into item data. spell_id,
 * level, type and proxy_pool_id are required; school, nature, custom_name, icon and ars_spell may
 * be absent; data defaults to an empty tag. The with methods return changed copies, so an entry on
 * an item is replaced rather than edited.
 */
package com.selradex.arsnspells.spell;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * One spell bound to a carrier or an Iron's book: the spell and its level, the mod it belongs to
 * (a CrossSpellType name), the look the player gave it, the Ars spell itself for an Ars entry,
 * and the pool id of its proxy in an Iron's book (-1 when it has none).
 */
public record CrossModSpell(ResourceLocation spellId, int level, String type, Optional<String> school,
                            Optional<String> nature, int proxyPoolId, Optional<String> customName,
                            Optional<String> iconSymbol, Optional<CompoundTag> arsSpellTag, CompoundTag data) {

    /**
     * These strings are the keys saved on items. Changing one means entries saved under the old
     * key fail to decode for a required field, and read as absent for an optional one.
     */
    public static final Codec<CrossModSpell> CODEC = RecordCodecBuilder.create(entry -> entry.group(
            ResourceLocation.CODEC.fieldOf("spell_id").forGetter(CrossModSpell::spellId),
            Codec.INT.fieldOf("level").forGetter(CrossModSpell::level),
            Codec.STRING.fieldOf("type").forGetter(CrossModSpell::type),
            Codec.STRING.optionalFieldOf("school").forGetter(CrossModSpell::school),
            Codec.STRING.optionalFieldOf("nature").forGetter(CrossModSpell::nature),
            Codec.INT.fieldOf("proxy_pool_id").forGetter(CrossModSpell::proxyPoolId),
            Codec.STRING.optionalFieldOf("custom_name").forGetter(CrossModSpell::customName),
            Codec.STRING.optionalFieldOf("icon").forGetter(CrossModSpell::iconSymbol),
            CompoundTag.CODEC.optionalFieldOf("ars_spell").forGetter(CrossModSpell::arsSpellTag),
            CompoundTag.CODEC.optionalFieldOf("data", new CompoundTag()).forGetter(CrossModSpell::data)
    ).apply(entry, CrossModSpell::new));

    /** This entry with another school; null or empty leaves it Automatic. */
    public CrossModSpell withSchool(String school) {
        // An empty string is filtered out just like null, so withSchool("") also gives an absent
        // school, which is Automatic.
        return new CrossModSpell(spellId, level, type, Optional.ofNullable(school).filter(key -> !key.isEmpty()),
                nature, proxyPoolId, customName, iconSymbol, arsSpellTag, data);
    }

    /** This entry bound to another pool id; -1 when it stands on no book's wheel. */
    public CrossModSpell withProxyPoolId(int poolId) {
        // Only the pool id changes. Binding code passes -1 to ask append for the book's first free
        // pool id.
        return new CrossModSpell(spellId, level, type, school, nature, poolId, customName, iconSymbol, arsSpellTag, data);
    }
}
