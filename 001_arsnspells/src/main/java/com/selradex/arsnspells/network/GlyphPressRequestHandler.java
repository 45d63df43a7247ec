/*
 * Decides the outcome of a glyph press action for a player. The request is either dropped without
 * an answer, rejected, reported stale, or handed to the press's block entity, whose returned
 * string becomes the outcome.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.contract.RequestAdmission;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.menu.GlyphPressMenu;

import net.minecraft.server.level.ServerPlayer;

public final class GlyphPressRequestHandler {
    public static final int ACTION_START = 1;
    public static final int ACTION_CANCEL = 2;
    public static final String STALE = "stale_request";
    public static final String REJECTED = "request_rejected";

    private GlyphPressRequestHandler() {}

    /**
     * The checks run in order, so the request guard only sees players with a usable press menu,
     * and the staleness comparison only sees requests the guard admitted.
     */
    public static String execute(ServerPlayer player, LoomRequestContext context, int action) {
        if (player == null || !player.m_6084_() || player.m_5833_() || player.m_5803_()
                || !(player.f_36096_ instanceof GlyphPressMenu menu)
                || menu.getBlockEntity() == null || !menu.m_6875_(player)) {
            return null;
        }
        if (NetworkRequestGuard.admit(player, context.request()) != RequestAdmission.Result.ACCEPTED) {
            return REJECTED;
        }
        // The context must match the menu's f_38840_, its session id, the current
        // GlyphPressRevision hash and the behaviour digest; any change since the client built the
        // request makes it stale.
        if (!context.matches(menu.f_38840_, menu.sessionId(),
                GlyphPressRevision.of(menu), GlyphBehavior.digest())) {
            return STALE;
        }
        GlyphPressBlockEntity blockEntity = menu.getBlockEntity();
        return switch (action) {
            case ACTION_START -> blockEntity.start(player);
            case ACTION_CANCEL -> blockEntity.cancel("player");
            // Unknown action codes get an answer of REJECTED rather than being ignored.
            default -> REJECTED;
        };
    }
}
