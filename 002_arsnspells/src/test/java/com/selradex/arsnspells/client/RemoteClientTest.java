/*
 * Checks a client that joined without edit rights. Its settings screen is read-only, the server
 * refuses an apply sent anyway, and the client adopts the server's mode until it disconnects. The
 * tests run in a fixed order because the second one disconnects the shared client, which the first
 * still needs.
 */
package com.selradex.arsnspells.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.ManaUnificationMode;
import com.selradex.arsnspells.example.ExampleClient;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.network.SettingsApplyPayload;
import com.selradex.arsnspells.network.SettingsSyncPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A level-0 player who joins the example's dedicated server from a client of their own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteClientTest {

    @TempDir
    static Path dir;
    static ExampleClient client;

    @BeforeAll
    static void start() throws Exception {
        client = ExampleClient.start(0, dir, false);
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
    }

    @Test
    @Order(1)
    void theScreenIsReadOnlyAndAnApplySentAnywayIsRefused() throws Exception {
        client.openConfig("ars_n_spells");
        for (var child : client.minecraft.screen.children()) {
            AbstractWidget widget = (AbstractWidget) child;
            String label = widget.getMessage().getString();
            // Only the five named entries may be active and every other widget must be disabled;
            // the label serves as the failure message.
            assertEquals(List.of("gui.done", "gui.cancel", "Icon library", "Compatibility", "Personal glyph display")
                    .contains(label), widget.active, label);
        }

        // Sends the payload directly, bypassing the disabled screen. The step lets the server's
        // refusal arrive as a single chat line.
        PacketHandler.sendToServer(new SettingsApplyPayload(UUID.randomUUID(), Map.of("debug_mode", "true")));
        client.step();
        assertEquals(List.of("Only an operator may change these settings"),
                client.minecraft.gui.getChat().takeMessages().stream().map(Component::getString).toList());
        assertFalse(AnsConfig.DEBUG_MODE.get());
    }

    @Test
    @Order(2)
    void theClientTakesTheServersModeUntilItLogsOut() throws Exception {
        AnsSettings.Snapshot sent = ClientSettings.current();
        // Replays the current snapshot with ars_primary and the fourth argument false. Unlike
        // SinglePlayerClientTest, where that argument is true, here the client switches its bridge
        // mode.
        NetworkRegistry.handleOnClient(client.example.player, new SettingsSyncPayload(new AnsSettings.Snapshot(
                sent.values(), "ars_primary", true, false, "", "", sent.policy())));
        assertEquals(ManaUnificationMode.ARS_PRIMARY, BridgeManager.getCurrentMode());
        assertNotNull(ClientSettings.current());

        // Disconnecting drops the stored snapshot, so current() returns null.
        client.minecraft.disconnect();
        assertNull(ClientSettings.current());
    }
}
