/*
 * Produces a SHA-256 hex fingerprint of a glyph press menu's state, which GlyphPressRequestHandler
 * compares against the client's request context to catch stale requests.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.menu.GlyphPressMenu;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class GlyphPressRevision {
    private GlyphPressRevision() {}

    /**
     * Hashes the press's first four slots and its processing flag, so a
     * request made against an older view of the menu can be detected.
     */
    public static String of(GlyphPressMenu menu) {
        // A menu with fewer than four slots is not hashed, and a constant empty result is returned
        // instead.
        if (menu.f_38839_.size() < 4) {
            return "";
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (int slot = 0; slot < 4; slot++) {
                ItemStack stack = menu.m_38853_(slot).m_7993_();
                // Each slot feeds the item's registry key, a 0 byte, the count, a 0 byte, the tag
                // text if present, and a closing 1 byte. For a slot of 3 untagged items that is
                // the key bytes, 0, "3", 0, 1, which keeps fields and slots apart.
                sha256.update(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))
                        .getBytes(StandardCharsets.UTF_8));
                sha256.update((byte) 0);
                sha256.update(Integer.toString(stack.m_41613_()).getBytes(StandardCharsets.UTF_8));
                sha256.update((byte) 0);
                if (stack.m_41782_()) {
                    sha256.update(stack.m_41783_().toString().getBytes(StandardCharsets.UTF_8));
                }
                sha256.update((byte) 1);
            }
            // This byte is 1 only while menu data index 6 equals the PROCESSING ordinal, so
            // starting or ending processing changes the hash even when the slots are unchanged.
            sha256.update((byte) (menu.data(6) == GlyphPressBlockEntity.State.PROCESSING.ordinal() ? 1 : 0));
            return HexFormat.of().formatHex(sha256.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
