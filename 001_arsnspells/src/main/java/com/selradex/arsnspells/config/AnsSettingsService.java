package com.selradex.arsnspells.config;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.ModeChangeCleanup;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.network.SettingsSyncPacket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies runtime-adjustable settings, refreshes everything that depends on them and syncs the
 * result to every connected player.
 */
@Mod.EventBusSubscriber(modid = "ars_n_spells")
public final class AnsSettingsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnsSettingsService.class);

    /**
     * The outcome of one apply. {@code resultKey} is a translatable key; {@code detail} carries
     * untranslated text such as the error class or the rejected value.
     */
    public record Result(boolean applied, boolean changed, String resultKey, String detail,
                         String requestedMode, String effectiveMode) {}

    private AnsSettingsService() {}

    /**
     * Apply a set of edits. Every key and value is validated before anything is written, so a bad
     * value among good ones changes nothing.
     *
     * @param actor    who is sending the edit; {@code null} when the server itself is.
     * @param requests values to apply, keyed by {@link AnsSettings.Setting#key()}.
     */
    public static Result apply(@Nullable ServerPlayer actor, Map<String, String> requests) {
        // With no running server the thread check is skipped, and the later broadcast sends
        // nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && !server.m_18695_()) {
            throw new IllegalStateException("settings are applied on the server thread");
        }
        // A null actor is the server itself and is not checked.
        if (actor != null && !ConfigAuthority.mayChange(actor)) {
            return result(false, false, "ars_n_spells.settings.result.not_allowed", "");
        }

        // Validation pass: nothing is written until every entry parses, so one bad key or value
        // returns before any change. If two request keys resolve to the same setting key, the
        // later value wins.
        Map<String, Object> typed = new LinkedHashMap<>();
        for (Map.Entry<String, String> request : requests.entrySet()) {
            AnsSettings.Setting setting = AnsSettings.setting(request.getKey());
            if (setting == null) {
                // Entries already validated are dropped, not written; the rejected key is returned
                // as detail.
                return result(false, false, "ars_n_spells.settings.result.unknown_key", request.getKey());
            }
            Object value = AnsSettings.parse(setting, request.getValue());
            if (value == null) {
                return result(false, false, "ars_n_spells.settings.result.invalid_value",
                        request.getKey() + "=" + request.getValue());
            }
            typed.put(setting.key(), value);
        }

        boolean changed = false;
        String saveFailure = null;
        // Writes hold SAVE_LOCK so they cannot interleave with other code saving under the same
        // lock.
        synchronized (AnsConfig.SAVE_LOCK) {
            for (Map.Entry<String, Object> entry : typed.entrySet()) {
                ForgeConfigSpec.ConfigValue<Object> value = AnsSettings.value(entry.getKey());
                // Values equal to the current ones are skipped. A request that only repeats
                // current settings reports unchanged and causes no refresh or broadcast.
                if (Objects.equals(value.get(), entry.getValue())) {
                    continue;
                }
                // Set before the write is tried, so a value whose save throws still leads to
                // refresh and broadcast.
                changed = true;
                try {
                    value.set(entry.getValue());
                } catch (RuntimeException writeFailed) {
                    // The value stays in force even when saving it fails; only the first failure
                    // is reported back.
                    LOGGER.warn("Ars 'n' Spells setting {} was applied but could not be saved: {}",
                            entry.getKey(), writeFailed.toString());
                    if (saveFailure == null) {
                        saveFailure = writeFailed.getClass().getSimpleName();
                    }
                }
            }
        }
        if (!changed) {
            return result(true, false, "ars_n_spells.settings.result.unchanged", "");
        }

        // Refresh comes before logging and broadcast, so both show the effective mode after the
        // change.
        refresh();
        LOGGER.info("Ars 'n' Spells settings changed by {}: {} (mode {} effective {})",
                actor == null ? "the server" : actor.m_36316_().getName(),
                requests, AnsConfig.MANA_UNIFICATION_MODE.get(),
                BridgeManager.getCurrentMode().getConfigName());
        // server may be null here; broadcast then returns without sending.
        broadcast(server);

        return saveFailure == null
                ? result(true, true, "ars_n_spells.settings.result.applied", "")
                : result(true, true, "ars_n_spells.settings.result.applied_not_saved", saveFailure);
    }

    /** Everything a setting can reach, recomputed in order. */
    private static void refresh() {
        // Runs in this fixed order after every change, including one whose save failed.
        AnsConfig.refreshResolvedPolicies();
        BridgeManager.refreshMode();
        ModeChangeCleanup.reconcileAll();
        GlyphBehavior.onConfigChanged();
    }

    private static Result result(boolean applied, boolean changed, String resultKey, String detail) {
        // requestedMode is the configured value and effectiveMode is what BridgeManager reports;
        // the log prints both because they can differ.
        return new Result(applied, changed, resultKey, detail, safeMode(),
                BridgeManager.getCurrentMode().getConfigName());
    }

    /** The configured mode, read without assuming the config is loaded. */
    private static String safeMode() {
        // Results are also built for early refusals, which may come before the config is loaded.
        // An unloaded value reports an empty mode instead of throwing.
        try {
            return (String) AnsConfig.MANA_UNIFICATION_MODE.get();
        } catch (IllegalStateException configNotLoaded) {
            return "";
        }
    }

    /**
     * Built per player because the mayChange flag differs between players. With a null result, the
     * key and detail are empty strings.
     */
    public static AnsSettings.Snapshot snapshotFor(ServerPlayer player, @Nullable Result result) {
        return new AnsSettings.Snapshot(
                AnsSettings.current(),
                BridgeManager.getCurrentMode().getConfigName(),
                BridgeManager.isIronsSpellbooksLoaded(),
                ConfigAuthority.mayChange(player),
                result == null ? "" : result.resultKey(),
                result == null ? "" : result.detail(),
                AnsSettings.ClientPolicy.current());
    }

    public static void broadcast(@Nullable MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Every player gets the new values, not only those allowed to edit them.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PacketHandler.sendToClient(new SettingsSyncPacket(snapshotFor(player, null)), player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent a sync.
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketHandler.sendToClient(new SettingsSyncPacket(snapshotFor(player, null)), player);
        }
    }

    /** A changed config file is synced to players the same way an in-game edit is. */
    public static void onFileReloaded() {
        // Without a running server there is no one to sync.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Hand the broadcast to the server thread.
        server.execute(() -> broadcast(server));
    }
}
