package com.selradex.arsnspells.gametest;

import com.electronwill.nightconfig.core.file.FileWatcher;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.AnsConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.LoggerFactory;

/**
 * Keeps config values set by GameTests in place while the server runs.
 *
 * <p>Under {@code -Dans.gametest.castProbe=true}:
 *
 * <ol>
 *   <li>Forge's file watcher is stopped on the ANS server config when it loads, and on the Iron's and
 *       Ars Nouveau server configs once the server has started.</li>
 *   <li>Every value a test asked for is remembered and put back whenever the ANS server config
 *       reloads.</li>
 * </ol>
 */
@SuppressWarnings({"rawtypes"})
final class TestConfig {

    /** What every value should be again after a reload of the specs we care about. */
    private static final Map<ModConfigSpec.ConfigValue<?>, Object> WANTED = new ConcurrentHashMap<>();

    private TestConfig() {
    }

    /** Declare what {@code value} must be. Cheap and idempotent. */
    @SuppressWarnings("unchecked")
    static <T> void want(ModConfigSpec.ConfigValue<T> value, T wanted) {
        // A later call for the same value replaces the earlier one. ConcurrentHashMap rejects
        // null, so wanted must not be null.
        WANTED.put(value, wanted);
    }

    /** Declare and apply now, without waiting for a reload that may not come. */
    @SuppressWarnings("unchecked")
    static <T> void set(ModConfigSpec.ConfigValue<T> value, T wanted) {
        // The value is recorded before it is applied, so a reload arriving during this call still
        // restores it.
        WANTED.put(value, wanted);
        // This uses the same lock as config saves, and an equal value is not written again.
        synchronized (AnsConfig.SAVE_LOCK) {
            if (!Objects.equals(value.get(), wanted)) {
                value.set(wanted);
            }
        }
    }

    @EventBusSubscriber(modid = "ars_n_spells", bus = EventBusSubscriber.Bus.MOD)
    static final class Reapply {
        private Reapply() {
        }

        /** Stops Forge's file watcher on the ANS server config as soon as it loads. */
        @SubscribeEvent
        public static void onLoading(ModConfigEvent.Loading event) {
            // Only the ANS server config is unwatched here; the Iron's and Ars Nouveau configs are
            // handled once the server has started.
            if (Boolean.getBoolean("ans.gametest.castProbe") && AnsClientConfig.isServerSpec(event.getConfig())) {
                Path file = event.getConfig().getFullPath();
                FileWatcher.defaultInstance().removeWatch(file);
                LoggerFactory.getLogger(TestConfig.class)
                        .info("[GameTest] stopped Forge's file watcher on {}", file);
            }
        }

        /** Put back what the tests asked for. */
        @SubscribeEvent
        public static void onReload(ModConfigEvent.Reloading event) {
            if (!Boolean.getBoolean("ans.gametest.castProbe")) {
                return;
            }
            if (!AnsClientConfig.isServerSpec(event.getConfig())) {
                return;
            }

            // Every recorded value is put back. The map is never cleared, so a value a test asked
            // for outlives that test.
            WANTED.forEach(TestConfig::reapply);
        }
    }

    @EventBusSubscriber(modid = "ars_n_spells")
    static final class NativeWatchers {
        private static final Set<String> MODS = Set.of("irons_spellbooks", "ars_nouveau");

        private NativeWatchers() {
        }

        @SubscribeEvent
        public static void onStarted(ServerStartedEvent event) {
            if (!Boolean.getBoolean("ans.gametest.castProbe")) {
                return;
            }
            Set<ModConfig> configs =
                    ConfigTracker.INSTANCE.configSets().get(ModConfig.Type.SERVER);
            // If no server configs are registered, there is nothing to unwatch.
            if (configs == null) {
                return;
            }

            for (ModConfig config : configs) {
                // A config without a file path has no watch to remove.
                if (NativeWatchers.MODS.contains(config.getModId()) && config.getFullPath() != null) {
                    FileWatcher.defaultInstance().removeWatch(config.getFullPath());
                    LoggerFactory.getLogger(TestConfig.class)
                            .info("[GameTest] stopped Forge's file watcher on {}", config.getFullPath());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void reapply(ModConfigSpec.ConfigValue<?> value, Object wanted) {
        // The cast holds because want and set only store a wanted value next to a ConfigValue of
        // that value's own type.
        ModConfigSpec.ConfigValue<T> typed = (ModConfigSpec.ConfigValue<T>) value;
        synchronized (AnsConfig.SAVE_LOCK) {
            if (!Objects.equals(typed.get(), wanted)) {
                typed.set((T) wanted);
            }
        }
    }
}
