/*
 * Checks and performs glyph press actions for a player's open GlyphPressMenu. execute first
 * rejects unusable senders, then admits the request through NetworkRequestGuard. Next it compares
 * the request context with the container id, session id, slot revision and current glyph behavior
 * digest. Only then does it cancel the press job or inscribe.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.contract.RequestAdmission;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.menu.GlyphPressMenu;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class GlyphPressRequestHandler {
    /**
     * These are translation keys sent back as outcomes; the action payload compares STALE to
     * decide whether to broadcast menu changes.
     */
    public static final String STALE = "ars_n_spells.glyph_press.request.stale";
    public static final String REJECTED = "ars_n_spells.glyph_press.request.rejected";
    public static final String CANCELLED = "ars_n_spells.glyph_press.cancel.player";

    private GlyphPressRequestHandler() {
    }

    public static String revision(GlyphPressMenu menu) {
        GlyphPressBlockEntity press = menu.press();
        // Digests the items of the first four menu slots with the level's registry access. With no
        // press, no level or fewer than four slots, the revision is the empty string.
        return press == null || press.getLevel() == null || menu.slots.size() < 4
                ? ""
                : LoomInventoryRevision.digest(List.of(
                                menu.getSlot(0).getItem(),
                                menu.getSlot(1).getItem(),
                                menu.getSlot(2).getItem(),
                                menu.getSlot(3).getItem()),
                        press.getLevel().registryAccess());
    }

    /**
     * Returns null when the sender has no usable glyph press open; otherwise the
     * outcome key to send back to that player.
     */
    public static String execute(ServerPlayer sender, LoomRequestContext request, int action) {
        if (sender == null || !sender.isAlive() || sender.isSpectator() || sender.isSleeping()
                || !(sender.containerMenu instanceof GlyphPressMenu menu)
                || menu.press() == null || !menu.stillValid(sender)) {
            // Null tells the caller to send nothing, since no usable press screen is open to
            // receive a result.
            return null;
        }
        if (NetworkRequestGuard.admit(sender, request.request()) != RequestAdmission.Result.ACCEPTED) {
            return REJECTED;
        }
        if (!request.matches(menu.containerId, menu.sessionId(), revision(menu),
                GlyphBehavior.current().digest())) {
            return STALE;
        }
        GlyphPressBlockEntity press = menu.press();
        if (action == GlyphPressActionPayload.ACTION_CANCEL) {
            if (press.job() == null) {
                // Cancelling when no job exists cancels nothing and reports the insert-scroll
                // reason instead.
                return GlyphPressPlan.Reason.INSERT_SCROLL.translationKey();
            }
            press.cancel(GlyphPressRequestHandler.CANCELLED);
            return GlyphPressRequestHandler.CANCELLED;
        }
        return press.inscribe(sender).translationKey();
    }
}
