/*
 * Drives the server's settings handling directly. It covers the snapshot each player receives at
 * login, applies from an operator and from a plain player, replayed request ids, strict parsing of
 * raw values, the entry limit on reading, and the edit-rights rule. Requests enter through
 * NetworkRegistry.handleFromClient and the queued work runs through runAllTasks. Replies are found
 * by scanning each connection's sent packets. Both login snapshots are captured once in start,
 * before any test changes the mode.
 */
package com.selradex.arsnspells.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.network.SettingsApplyPayload;
import com.selradex.arsnspells.network.SettingsSyncPayload;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server settings job: the login snapshot, and applies from operators and from others. */
class SettingsJobTest {

    @TempDir
    static Path dir;
    static ExampleServer example;
    static ServerPlayer operator;
    static AnsSettings.Snapshot playerAtLogin;
    static AnsSettings.Snapshot operatorAtLogin;

    @BeforeAll
    static void start() throws Exception {
        example = ExampleServer.start(0, dir);
        // Captured before the operator exists, so this is the plain player's view.
        playerAtLogin = lastSync(example.player).snapshot();
        // The UUID is derived from the name, so the operator has the same identity on every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Operator".getBytes(StandardCharsets.UTF_8)), "Operator");
        example.server.getPlayerList().op(profile, ConfigAuthority.OPERATOR_LEVEL);
        operator = new ServerPlayer(example.server, example.overworld, profile);
        example.server.getPlayerList().placeNewPlayer(operator);
        // The login event is posted here, and the snapshot it leads to is captured next.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(operator));
        operatorAtLogin = lastSync(operator).snapshot();
    }

    private static SettingsSyncPayload lastSync(ServerPlayer player) {
        SettingsSyncPayload last = null;
        // Keeps the last sync among everything sent, or null when no sync went out.
        for (Object sent : player.connection.sent()) {
            if (sent instanceof SettingsSyncPayload sync) last = sync;
        }
        return last;
    }

    /** Sends an apply as the player's client would, and returns the reply it gets, if any. */
    private static AnsSettings.Snapshot apply(ServerPlayer sender, Map<String, String> values) {
        // Both logs are cleared first, so lastSync sees only this request's reply or broadcast.
        example.player.connection.clearSent();
        operator.connection.clearSent();
        NetworkRegistry.handleFromClient(sender, new SettingsApplyPayload(UUID.randomUUID(), values));
        // Handling of the payload is queued on the server; running the tasks makes the reply exist
        // before it is read.
        example.server.runAllTasks();
        SettingsSyncPayload reply = lastSync(sender);
        return reply == null ? null : reply.snapshot();
    }

    @Test
    void aPlayerWhoLogsInReceivesTheValuesTheModeAndWhetherTheyMayEdit() {
        // These values were captured at login, so mode changes made by other tests do not affect
        // these checks.
        assertEquals(AnsSettings.current().keySet(), playerAtLogin.values().keySet());
        assertEquals("iss_primary", playerAtLogin.effectiveMode());
        assertTrue(playerAtLogin.ironsPresent());
        assertFalse(playerAtLogin.canEdit());
        assertTrue(operatorAtLogin.canEdit());
    }

    @Test
    void anOperatorsApplyIsSavedRoutedAndBroadcast() throws Exception {
        AnsSettings.Snapshot reply = apply(operator, Map.of("mana_unification_mode", "separate"));

        assertEquals("ars_n_spells.settings.result.applied", reply.resultKey());
        assertEquals("separate", AnsConfig.MANA_UNIFICATION_MODE.get());
        assertEquals(ManaUnificationMode.SEPARATE, BridgeManager.getCurrentMode());
        assertTrue(Files.readString(AnsConfig.loadedPath()).contains("mana_unification_mode = \"separate\""));
        // Every other player hears of it too, with their own (read-only) view.
        AnsSettings.Snapshot broadcast = lastSync(example.player).snapshot();
        assertEquals("separate", broadcast.effectiveMode());
        assertFalse(broadcast.canEdit());

        // Sending the same value again reports unchanged rather than applied.
        assertEquals("ars_n_spells.settings.result.unchanged",
                apply(operator, Map.of("mana_unification_mode", "separate")).resultKey());
    }

    @Test
    void aRequestWithoutTheRightOrWithOneBadValueChangesNothing() {
        Map<String, String> before = AnsSettings.current();

        assertEquals("ars_n_spells.settings.result.not_allowed",
                apply(example.player, Map.of("debug_mode", "true")).resultKey());
        // Insertion order puts the valid debug_mode first, so a request applied entry by entry
        // would already have changed it before reaching the bad mode.
        Map<String, String> halfValid = new LinkedHashMap<>();
        halfValid.put("debug_mode", "true");
        halfValid.put("mana_unification_mode", "bogus");
        assertEquals("ars_n_spells.settings.result.invalid_value", apply(operator, halfValid).resultKey());
        // 12001 is one past the largest accepted cooldown, 12000.
        assertEquals("ars_n_spells.settings.result.invalid_value",
                apply(operator, Map.of("inscribed_ars_default_cooldown_ticks", "12001")).resultKey());
        assertEquals("ars_n_spells.settings.result.unknown_key",
                apply(operator, Map.of("enable_lp_system", "true")).resultKey());

        // None of the four refusals changed any value, the half-valid request included.
        assertEquals(before, AnsSettings.current());
    }

    @Test
    void aReplayedRequestIdIsDroppedWithoutAReply() {
        UUID request = UUID.randomUUID();
        // The first use of the id is applied. Clearing the log afterwards leaves only what the
        // replay sends.
        NetworkRegistry.handleFromClient(operator, new SettingsApplyPayload(request, Map.of("debug_mode", "false")));
        example.server.runAllTasks();
        operator.connection.clearSent();

        NetworkRegistry.handleFromClient(operator, new SettingsApplyPayload(request, Map.of("debug_mode", "true")));
        example.server.runAllTasks();

        // The replay gets no reply and its value is not applied.
        assertNull(lastSync(operator));
        assertFalse(AnsConfig.DEBUG_MODE.get());
    }

    @Test
    void rawValuesParseStrictly() {
        AnsSettings.Setting flag = AnsSettings.setting("debug_mode");
        assertEquals(Boolean.TRUE, AnsSettings.parse(flag, "true"));
        // Booleans must be lower case, while the mode is matched in any case and returned as
        // iss_primary.
        assertNull(AnsSettings.parse(flag, "TRUE"));
        assertEquals("iss_primary", AnsSettings.parse(AnsSettings.setting(AnsSettings.MODE), "ISS_Primary"));
        AnsSettings.Setting ticks = AnsSettings.setting("inscribed_ars_default_cooldown_ticks");
        assertEquals(12000, AnsSettings.parse(ticks, "12000"));
        assertNull(AnsSettings.parse(ticks, "-1"));
        // A string one character longer than MAX_STRING is refused, even for a flag.
        assertNull(AnsSettings.parse(flag, "x".repeat(AnsSettings.MAX_STRING + 1)));
    }

    @Test
    void aRequestListingMoreEntriesThanAllowedIsRefusedOnRead() {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // Only the count is written, so the refusal comes from the count itself, before any entry
        // is read.
        buffer.writeVarInt(AnsSettings.MAX_ENTRIES + 1);
        assertThrows(IllegalArgumentException.class, () -> AnsSettings.readRequest(buffer));
    }

    @Test
    void theOwnerMayEditInSinglePlayerButNotOnADedicatedServer() {
        // Changing only the second argument from false to true turns the answer from allowed to
        // refused. With the first argument true, the answer is allowed even when the third is
        // false.
        assertTrue(ConfigAuthority.decide(false, false, true));
        assertFalse(ConfigAuthority.decide(false, true, true));
        assertTrue(ConfigAuthority.decide(true, true, false));
    }
}
