/*
 * Checks a Spell Loom request on the server in a fixed order and then runs it. First it needs a
 * live, usable sender with a valid loom menu open. Next the request id must pass
 * NetworkRequestGuard, then the request's context must match the menu's container id, session id,
 * slot revision and school-mapping digest. Only then does it go to LoomInscription, chosen by the
 * action.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.contract.RequestAdmission;
import com.selradex.arsnspells.inscription.LoomFeedback;
import com.selradex.arsnspells.inscription.LoomInscription;
import com.selradex.arsnspells.menu.SpellLoomMenu;
import com.selradex.arsnspells.util.SchoolMappings;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** The server's side of a Spell Loom request from the loom its sender has open. */
public final class LoomRequestHandler {
    private LoomRequestHandler() {}

    /**
     * The reason to send back to the sender ("ok" or why it was refused); null when the sender has no usable
     * loom open, which gets no reply.
     */
    @Nullable
    public static String execute(ServerPlayer sender, LoomRequestContext request, int action, String name,
                                 String background, String icon, String school) {
        // Spectators, sleeping or dead players, and players whose open menu is not a valid loom
        // get no reply at all.
        if (sender == null || !sender.isAlive() || sender.isSpectator() || sender.isSleeping()
                || !(sender.containerMenu instanceof SpellLoomMenu menu)
                || menu.loom() == null || !menu.stillValid(sender)) {
            return null;
        }
        // The request id is spent before its context is compared, so a replay is refused whatever it carries.
        if (NetworkRequestGuard.admit(sender, request.request()) != RequestAdmission.Result.ACCEPTED) {
            return LoomFeedback.REJECTED;
        }
        // Checked after admission, so a stale request still uses up its id; the client must send a
        // fresh id when it asks again.
        if (!request.matches(menu.containerId, menu.sessionId(), LoomInventoryRevision.of(menu),
                SchoolMappings.get().digest())) {
            return LoomFeedback.STALE;
        }
        SpellLoomBlockEntity loom = menu.loom();
        // SET_SCHOOL only changes the school, and PREVIEW runs apply without converting and with
        // its last flag false. Every other action number runs a full apply, converting only when
        // it is CONVERT.
        return switch (action) {
            case LoomFeedback.SET_SCHOOL -> LoomInscription.applySchoolChange(loom, school);
            case LoomFeedback.PREVIEW -> LoomInscription.apply(loom, false, name, background, icon, school, false);
            default -> LoomInscription.apply(loom, action == LoomFeedback.CONVERT, name, background, icon, school);
        };
    }
}
