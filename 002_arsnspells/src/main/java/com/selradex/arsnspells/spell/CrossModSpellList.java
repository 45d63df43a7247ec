/*
 * Wraps an item's ordered cross-mod spells, together with the codecs that save the list and send
 * it to clients.
 */
package com.selradex.arsnspells.spell;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** The value of {@link ModDataComponents#CROSS_SPELLS}: the cross-mod spells on one item, in order. */
public record CrossModSpellList(List<CrossModSpell> spells) {
    public static final Codec<CrossModSpellList> CODEC =
            CrossModSpell.CODEC.listOf().xmap(CrossModSpellList::new, CrossModSpellList::spells);
    /**
     * The network codec is built from the save codec, so both paths read the same shape.
     */
    public static final StreamCodec<ByteBuf, CrossModSpellList> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);
    public static final CrossModSpellList EMPTY = new CrossModSpellList(List.of());

    public CrossModSpellList {
        // Copying into an unmodifiable list means callers must copy before editing, and a null
        // element throws.
        spells = List.copyOf(spells);
    }
}
