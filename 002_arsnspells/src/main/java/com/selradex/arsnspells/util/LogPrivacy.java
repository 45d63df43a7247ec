/*
 * Turns a player UUID into a stable short token. It hashes the UUID's text form with SHA-256 and
 * keeps the first four bytes as hex.
 */
package com.selradex.arsnspells.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

/** Keeps player identities out of log lines. */
public final class LogPrivacy {
    private LogPrivacy() {
    }

    /** A short token that stands for the player in logs: the same player always gets the same token. */
    public static String token(UUID player) {
        // A null UUID gives the fixed token none; CrossCastTrace passes null when it has no
        // player.
        if (player == null) return "none";
        try {
            // The hash is taken over the UUID's text form, so a player gets the same token on
            // every run. The token is p- followed by 8 hex digits from 4 bytes.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(player.toString().getBytes(StandardCharsets.UTF_8));
            // Eight hex digits are enough to tell players apart within one log.
            return "p-" + HexFormat.of().formatHex(hash, 0, 4);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform ships SHA-256.
            throw new IllegalStateException(impossible);
        }
    }
}
