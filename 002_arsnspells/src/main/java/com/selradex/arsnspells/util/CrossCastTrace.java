/*
 * Writes one info line per cross-cast fact, only when debug mode is on. Each line starts with the
 * attempt id, side, stage and a hashed player token, followed by the caller's pairs. The player
 * passes through LogPrivacy, so the raw UUID never reaches the log.
 */
package com.selradex.arsnspells.util;

import com.selradex.arsnspells.config.AnsConfig;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug trace of cross-casts: one line per fact, keyed by the attempt or session id so every line
 * of one cast joins on it, followed by the caller's key-value pairs. Written only in debug mode.
 */
public final class CrossCastTrace {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArsNSpells/CrossCastTrace");

    /** Which side wrote the line. */
    public enum Side {
        S
    }

    public enum Stage {
        DISPATCH,
        GLYPH_INVOCATION
    }

    private CrossCastTrace() {
    }

    /** {@code keyValues} alternate key and value; a trailing key without a value is written alone. */
    public static void log(UUID attemptId, Player player, Side side, Stage stage, Object... keyValues) {
        // The config may not be loaded yet; no trace then.
        if (!AnsConfig.flag(AnsConfig.DEBUG_MODE, false)) return;
        // A null player is written as LogPrivacy's none token, not skipped, so every line keeps
        // the same fixed columns.
        StringBuilder line = new StringBuilder("[CrossCast] attempt=").append(attemptId)
                .append(" side=").append(side).append(" stage=").append(stage)
                .append(" player=").append(LogPrivacy.token(player == null ? null : player.getUUID()));
        // Steps through the pairs two at a time. For ("slot", 3, "ok") the line ends in slot=3 ok.
        for (int i = 0; i < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]);
            if (i + 1 < keyValues.length) line.append('=').append(keyValues[i + 1]);
        }
        LOGGER.info(line.toString());
    }
}
