/*
 * Turns a list of item stacks into a SHA-256 hex string by hashing each stack's saved form. The
 * client sends one with a loom or press request, and LoomRequestHandler computes it again on the
 * server from the menu's slots. Any change in item, count or components gives a different
 * revision.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.menu.SpellLoomMenu;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/**
 * Revision strings of menu slot contents, sent with loom and press requests so that a request made
 * against an older view of the slots can be detected.
 */
public final class LoomInventoryRevision {
    private LoomInventoryRevision() {}

    /** The revision of a Spell Loom menu's three loom slots, on either side. */
    public static String of(SpellLoomMenu menu) {
        // Slots 0, 1 and 2 in that order; giving the same stacks in another order gives another
        // revision.
        return digest(List.of(menu.getSlot(0).getItem(), menu.getSlot(1).getItem(), menu.getSlot(2).getItem()),
                menu.registries());
    }

    /**
     * SHA-256 of the stacks in order (item, count and components as saved), as 64 hex characters,
     * the length LoomRequestContext.matches demands.
     */
    public static String digest(List<ItemStack> stacks, HolderLookup.Provider registries) {
        // Each slot is always followed by a closing byte of 1, and an empty slot adds only that
        // byte. For three empty slots, the hash is taken over the three bytes 1,1,1.
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (ItemStack stack : stacks) {
                if (!stack.isEmpty()) {
                    // The saved tag's text form is hashed, so two stacks that save to the same tag
                    // give the same revision.
                    sha256.update(stack.save(registries).toString().getBytes(StandardCharsets.UTF_8));
                }
                // This byte closes each slot, so one slot's data cannot run into the next slot's.
                sha256.update((byte) 1);
            }
            return HexFormat.of().formatHex(sha256.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
