package com.selradex.arsnspells.client;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.client.screen.ConfigScreenFactory;
import com.selradex.arsnspells.config.AnsSettings;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Holds the latest settings snapshot received by this client. */
public final class ClientSettings {
    /**
     * Volatile so readers on other threads see the latest snapshot. It is null until one arrives
     * and after reset.
     */
    private static volatile AnsSettings.@Nullable Snapshot current;

    private ClientSettings() {}

    public static AnsSettings.@Nullable Snapshot current() { return current; }

    public static void accept(AnsSettings.Snapshot snapshot) {
        current = snapshot;
        Minecraft client = Minecraft.getInstance();
        // Only remote clients apply the snapshot's effective mode here.
        if (!client.hasSingleplayerServer()) {
            BridgeManager.applyServerMode(snapshot.effectiveMode());
        }
        // An empty result key means the snapshot answers no change request, so no chat message is
        // shown. None is shown without a player either.
        if (!snapshot.resultKey().isEmpty() && client.player != null) {
            // Failure is judged by the key's suffix alone. Any other key is shown green.
            boolean failed = snapshot.resultKey().endsWith("not_allowed")
                    || snapshot.resultKey().endsWith("invalid_value")
                    || snapshot.resultKey().endsWith("unknown_key")
                    || snapshot.resultKey().endsWith("not_saved");
            // The translation receives the requested mode (empty if absent), the effective mode
            // and the detail, in that order.
            Component message = Component.translatable(snapshot.resultKey(),
                    snapshot.values().getOrDefault("mana_unification_mode", ""), snapshot.effectiveMode(), snapshot.resultDetail())
                    .withStyle(failed ? ChatFormatting.RED : ChatFormatting.GREEN);
            client.player.displayClientMessage(message, false);
        }
        // An open config screen is refreshed with the new values.
        if (client.screen instanceof ConfigScreenFactory.ArsNSpellsConfigScreen screen) {
            screen.onSettings(snapshot);
        }
    }

    /**
     * The policy from the last received snapshot. Without one, falls back to the
     * locally loaded policy, or to the defaults if the config is not loaded yet.
     */
    public static AnsSettings.ClientPolicy policy() {
        // Read once so the null check and the return use the same snapshot.
        AnsSettings.Snapshot snapshot = current;
        if (snapshot != null) return snapshot.policy();
        try {
            return AnsSettings.ClientPolicy.current();
        } catch (IllegalStateException notLoaded) {
            return AnsSettings.ClientPolicy.DEFAULTS;
        }
    }

    public static void reset() { current = null; }
}
