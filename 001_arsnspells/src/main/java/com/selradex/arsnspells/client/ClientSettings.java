/*
 * Caches the most recent settings snapshot on the client in a volatile static field, so every
 * thread reads the newest value. accept stores the snapshot, may apply its effective mode to the
 * bridge, reports the result in chat and refreshes an open config screen. policy reads the stored
 * snapshot, and reset clears it.
 */
package com.selradex.arsnspells.client;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.client.screen.ConfigScreenFactory;
import com.selradex.arsnspells.config.AnsSettings;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class ClientSettings {
    @Nullable
    private static volatile AnsSettings.Snapshot current;

    private ClientSettings() {}

    @Nullable public static AnsSettings.Snapshot current() { return current; }

    public static void accept(AnsSettings.Snapshot snapshot) {
        current = snapshot;
        Minecraft minecraft = Minecraft.m_91087_();
        // The bridge mode is only pushed when m_91091_ returns false; otherwise the snapshot is
        // just stored.
        if (!minecraft.m_91091_()) {
            BridgeManager.applyServerMode(snapshot.effectiveMode());
        }
        if (!snapshot.resultKey().isEmpty() && minecraft.f_91074_ != null) {
            // Failure is judged by key suffix only, so any other non-empty key prints green.
            boolean failed = snapshot.resultKey().endsWith("not_allowed") || snapshot.resultKey().endsWith("invalid_value")
                    || snapshot.resultKey().endsWith("unknown_key") || snapshot.resultKey().endsWith("not_saved");
            minecraft.f_91074_.m_5661_(Component.m_237110_(snapshot.resultKey(),
                    snapshot.values().getOrDefault("mana_unification_mode", ""), snapshot.effectiveMode(),
                    snapshot.resultDetail()).m_130940_(failed ? ChatFormatting.RED : ChatFormatting.GREEN), false);
        }
        if (minecraft.f_91080_ instanceof ConfigScreenFactory.ArsNSpellsConfigScreen screen) screen.onSettings(snapshot);
    }

    public static AnsSettings.ClientPolicy policy() {
        AnsSettings.Snapshot snapshot = current;
        if (snapshot != null) return snapshot.policy();
        // With no snapshot, falls back to ClientPolicy.current(), or to DEFAULTS when that throws
        // IllegalStateException.
        try { return AnsSettings.ClientPolicy.current(); } catch (IllegalStateException notLoaded) { return AnsSettings.ClientPolicy.DEFAULTS; }
    }

    public static void reset() { current = null; }
}
