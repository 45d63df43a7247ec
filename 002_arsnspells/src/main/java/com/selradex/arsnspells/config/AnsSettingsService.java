package com.selradex.arsnspells.config;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.network.SettingsSyncPayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The authority-checked application path for {@link AnsSettings}.
 *
 * <p>Parsing, authorization and the write itself happen in {@link #apply}.
 *
 * <p>After a successful change the live bridge mode is re-resolved, the file is written
 * synchronously and the new state is sent to every connected player.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class AnsSettingsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnsSettingsService.class);

    /** Outcome of one apply attempt. Keys are lang keys; nothing here is display text. */
    public record Result(boolean applied, boolean changed, String resultKey, String detail,
                         String requestedMode, String effectiveMode) {}

    private AnsSettingsService() {}

    /**
     * Parse, authorize and apply a batch of raw values. The whole batch is validated before any
     * value is written, and one applied change produces one audit line.
     *
     * @param actor   the requesting player, or {@code null} for a server-side source (console)
     * @param request ordered key → raw string
     */
    public static Result apply(@Nullable ServerPlayer actor, Map<String, String> request) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Applying settings off the server thread is refused. With no server running there is
        // nothing to race, so the check is skipped.
        if (server != null && !server.isSameThread()) {
            throw new IllegalStateException("settings are applied on the server thread");
        }

        // Authorization first: an unauthorized request learns nothing about value validity.
        if (actor != null && !ConfigAuthority.mayChange(actor)) {
            // Even refusals carry the requested and effective mode, so the client can still show
            // both.
            return result(false, false, "ars_n_spells.settings.result.not_allowed", "");
        }

        // Parse the whole batch before touching anything — a partially applied batch would
        // leave the config in a mixture of old and new values with no way to say which.
        Map<String, Object> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : request.entrySet()) {
            // The first unknown key rejects the whole batch before any value is written.
            AnsSettings.Setting setting = AnsSettings.setting(e.getKey());
            if (setting == null) {
                return result(false, false, "ars_n_spells.settings.result.unknown_key", e.getKey());
            }
            Object value = AnsSettings.parse(setting, e.getValue());
            // A null from parse means the raw text was invalid for that setting's type or range.
            if (value == null) {
                return result(false, false, "ars_n_spells.settings.result.invalid_value",
                        e.getKey() + "=" + e.getValue());
            }
            // Entries are keyed by the setting's own key, so duplicate request keys collapse. The
            // later value wins but keeps the first one's position.
            parsed.put(setting.key(), value);
        }

        // Write in request order, only the values that actually differ.
        boolean changed = false;
        // Held while setting values, so a concurrent save never writes a half-applied batch.
        synchronized (AnsConfig.SAVE_LOCK) {
            for (Map.Entry<String, Object> e : parsed.entrySet()) {
                var value = AnsSettings.value(e.getKey());
                // Only differing values are set, so a batch of current values reports unchanged
                // and skips the save and broadcast.
                if (!Objects.equals(value.get(), e.getValue())) {
                    ((ModConfigSpec.ConfigValue) value).set(e.getValue());
                    changed = true;
                }
            }
        }
        // Still counts as applied. No save, audit line or broadcast follows.
        if (!changed) {
            return result(true, false, "ars_n_spells.settings.result.unchanged", "");
        }

        // Runs before the audit line so the logged effective mode is the one after re-resolution.
        String saveError = refreshAndSave();
        LOGGER.info("Ars 'n' Spells settings changed by {}: {} (mode {} effective {})",
                actor == null ? "the server" : actor.getGameProfile().getName(), request,
                AnsConfig.MANA_UNIFICATION_MODE.get(),
                BridgeManager.getCurrentMode().getConfigName());
        // Sent even when saving failed, because the new values are already live in memory.
        broadcast(server);
        return saveError == null
                ? result(true, true, "ars_n_spells.settings.result.applied", "")
                : result(true, true, "ars_n_spells.settings.result.applied_not_saved", saveError);
    }

    /**
     * Re-resolve the bridge mode and glyph behaviour, then persist.
     *
     * @return {@code null} if saved, otherwise the simple name of the save failure
     */
    private static String refreshAndSave() {
        // Live state is updated before persisting. A failed save does not roll it back.
        BridgeManager.refreshMode();
        GlyphBehavior.onConfigChanged();
        try {
            // Shares the lock with the write loop in apply.
            synchronized (AnsConfig.SAVE_LOCK) {
                AnsConfig.SPEC.save();
            }
            return null;
        } catch (RuntimeException ex) {
            LOGGER.warn("Ars 'n' Spells settings were applied but could not be saved: {}",
                    ex.toString());
            // The exception's simple name becomes the result detail, not its message.
            return ex.getClass().getSimpleName();
        }
    }

    private static Result result(boolean applied, boolean changed, String key, String detail) {
        return new Result(applied, changed, key, detail, safeMode(),
                BridgeManager.getCurrentMode().getConfigName());
    }

    /**
     * Returns an empty string instead of throwing when the config is not loaded yet.
     */
    private static String safeMode() {
        try {
            return AnsConfig.MANA_UNIFICATION_MODE.get();
        } catch (IllegalStateException notLoaded) {
            return "";
        }
    }

    /** The snapshot a specific player should see: shared state plus their own authority. */
    public static AnsSettings.Snapshot snapshotFor(ServerPlayer player, @Nullable Result outcome) {
        // Authority is computed per player, so each recipient sees its own may-change flag.
        return new AnsSettings.Snapshot(
                AnsSettings.current(),
                BridgeManager.getCurrentMode().getConfigName(),
                BridgeManager.isIronsSpellbooksLoaded(),
                ConfigAuthority.mayChange(player),
                outcome == null ? "" : outcome.resultKey(),
                outcome == null ? "" : outcome.detail(),
                AnsSettings.ClientPolicy.current());
    }

    /** Push the current state to every connected player — shared values and per-player authority. */
    public static void broadcast(@Nullable MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketHandler.sendToClient(new SettingsSyncPayload(snapshotFor(player, null)), player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketHandler.sendToClient(new SettingsSyncPayload(snapshotFor(player, null)), player);
        }
    }

    /** After the config file is reloaded, broadcasts the current state on the server thread. */
    public static void onFileReloaded() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // The reload may arrive off the server thread, so the broadcast is queued onto it.
            server.execute(() -> broadcast(server));
        }
    }
}
