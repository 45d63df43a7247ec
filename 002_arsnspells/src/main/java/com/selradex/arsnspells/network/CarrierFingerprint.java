/*
 * Builds a fixed-length identity for a carrier stack by hashing its item's registry key together
 * with its encoded cross-mod spell list. A client sends this with a cast request, and the server
 * compares it with the stack now in hand.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.CrossModSpellList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;

/**
 * What a cast request was made against: a SHA-256 digest (64 hex characters) of the carrier's item and the
 * cross-mod spells it carries, so the server can refuse a request for a carrier that has changed since.
 */
public final class CarrierFingerprint {
    private CarrierFingerprint() {}

    public static String of(ItemStack carrier, HolderLookup.Provider registries) {
        // Registry key of the item, as text, so two different items with the same spells still
        // hash differently.
        String item = String.valueOf(registries.lookupOrThrow(Registries.ITEM).getKey(carrier.getItem()));
        // If the spell list cannot be encoded, this becomes the text "null", so such carriers
        // still get a fingerprint.
        String spells = String.valueOf(CrossModSpellList.CODEC.encodeStart(NbtOps.INSTANCE,
                CrossModSpellComponents.get(carrier)).result().orElse(null));
        try {
            // The "|" separator keeps the item key and the spell data apart in the hashed text.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((item + "|" + spells).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform ships SHA-256.
            throw new IllegalStateException(impossible);
        }
    }
}
