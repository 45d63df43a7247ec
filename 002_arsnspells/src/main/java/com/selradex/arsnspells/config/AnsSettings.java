package com.selradex.arsnspells.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The server-synced settings the in-game config screen may change: an allowlist mapping a stable wire
 * key to an {@link AnsConfig} value and a value kind. Only keys listed here map to a config value, and
 * raw values are checked with the strict parser below.
 */
public final class AnsSettings {

    private AnsSettings() {
    }

    /**
     * The kind picks which strict parser parse() applies to a raw value.
     */
    public enum Kind { BOOLEAN, MODE, COOLDOWN_TICKS }

    public record Setting(String key, Kind kind) {
    }

    /** Stable wire key for the {@link ManaUnificationMode} setting. */
    public static final String MODE = "mana_unification_mode";

    /**
     * This order sets the key order of current() and so the snapshot's order on the wire. Every
     * key here needs a case in value(), or current() fails on a null value.
     */
    public static final List<Setting> SETTINGS = List.of(
            new Setting("enable_mana_unification", Kind.BOOLEAN),
            new Setting(MODE, Kind.MODE),
            new Setting("enable_resonance_system", Kind.BOOLEAN),
            new Setting("enable_cooldown_system", Kind.BOOLEAN),
            new Setting("enable_progression_system", Kind.BOOLEAN),
            new Setting("enable_affinity_system", Kind.BOOLEAN),
            new Setting("respect_armor_bonuses", Kind.BOOLEAN),
            new Setting("respect_enchantments", Kind.BOOLEAN),
            new Setting("enable_source_jar_synergy", Kind.BOOLEAN),
            new Setting("inscribed_ars_default_cooldown_ticks", Kind.COOLDOWN_TICKS),
            new Setting("debug_mode", Kind.BOOLEAN));

    /**
     * These bounds are used both when writing and when reading requests and snapshots. The 11
     * settings fit within 32 entries.
     */
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_STRING = 64;

    /**
     * Returns null for an unknown or null key.
     */
    public static Setting setting(String key) {
        for (Setting setting : SETTINGS) {
            if (setting.key().equals(key)) return setting;
        }
        return null;
    }

    /**
     * The wildcard-to-Object cast lets callers set parsed values of any kind, so the value passed
     * must match the setting's kind. Unknown keys give null.
     */
    @SuppressWarnings("unchecked")
    static ModConfigSpec.ConfigValue<Object> value(String key) {
        ModConfigSpec.ConfigValue<?> value = switch (key) {
            case "enable_mana_unification" -> AnsConfig.ENABLE_MANA_UNIFICATION;
            case MODE -> AnsConfig.MANA_UNIFICATION_MODE;
            case "enable_resonance_system" -> AnsConfig.ENABLE_RESONANCE_SYSTEM;
            case "enable_cooldown_system" -> AnsConfig.ENABLE_COOLDOWN_SYSTEM;
            case "enable_progression_system" -> AnsConfig.ENABLE_PROGRESSION_SYSTEM;
            case "enable_affinity_system" -> AnsConfig.ENABLE_AFFINITY_SYSTEM;
            case "respect_armor_bonuses" -> AnsConfig.respectArmorBonuses;
            case "respect_enchantments" -> AnsConfig.respectEnchantments;
            case "enable_source_jar_synergy" -> AnsConfig.ENABLE_SOURCE_JAR_SYNERGY;
            case "inscribed_ars_default_cooldown_ticks" -> AnsConfig.INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS;
            case "debug_mode" -> AnsConfig.DEBUG_MODE;
            default -> null;
        };
        return (ModConfigSpec.ConfigValue<Object>) (ModConfigSpec.ConfigValue<?>) value;
    }

    /**
     * Strictly parses a raw string into a typed value, or {@code null} if it does not match the kind.
     * {@code "true"}/{@code "false"} only for booleans; the mode must be one of the enum's config-name
     * ids; cooldown is a bounded integer.
     */
    static Object parse(Setting setting, String raw) {
        // A null value or one over 64 characters is rejected before any kind-specific parsing.
        if (raw == null || raw.length() > MAX_STRING) return null;
        return switch (setting.kind()) {
            // Only exact lowercase "true" or "false" is accepted, so "TRUE" or "1" gives null.
            case BOOLEAN -> "true".equals(raw) ? Boolean.TRUE : "false".equals(raw) ? Boolean.FALSE : null;
            case MODE -> {
                for (ManaUnificationMode mode : ManaUnificationMode.values()) {
                    // The raw value is lowercased before comparing. The enum's own config name is
                    // returned, not the client's spelling.
                    if (mode.getConfigName().equals(raw.toLowerCase(Locale.ROOT))) {
                        yield mode.getConfigName();
                    }
                }
                yield null;
            }
            case COOLDOWN_TICKS -> {
                try {
                    int ticks = Integer.parseInt(raw);
                    // Accepts 0 to 12000 inclusive, which is 10 minutes at 20 ticks per second.
                    // Negative, larger or non-numeric input gives null.
                    yield (ticks >= 0 && ticks <= 12000) ? ticks : null;
                } catch (NumberFormatException e) {
                    yield null;
                }
            }
        };
    }

    /** The client-presentation policy; sent in the snapshot for the UI. */
    public record ClientPolicy(String hybridManaBar, boolean hideManaBarWithRing,
                               boolean lpSystem, boolean virtueAuraSystem) {
        public static final ClientPolicy DEFAULTS =
                new ClientPolicy("irons", true, true, true);

        public ClientPolicy {
            // Any value other than "irons", in any case and including null, becomes "ars". This
            // keeps the string within the 8-character limit used on the wire.
            hybridManaBar = "irons".equalsIgnoreCase(hybridManaBar) ? "irons" : "ars";
        }

        /** Captures the current presentation policy. */
        public static ClientPolicy current() {
            return new ClientPolicy(AnsConfig.HYBRID_MANA_BAR.get(), false, false, false);
        }

        public boolean hybridShowsIrons() {
            return "irons".equals(hybridManaBar);
        }

        public void write(FriendlyByteBuf buffer) {
            // The 8-character bound must match the one in read().
            buffer.writeUtf(hybridManaBar, 8);
            buffer.writeBoolean(hideManaBarWithRing);
            buffer.writeBoolean(lpSystem);
            buffer.writeBoolean(virtueAuraSystem);
        }

        public static ClientPolicy read(FriendlyByteBuf buffer) {
            return new ClientPolicy(buffer.readUtf(8), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean());
        }
    }

    /**
     * The settings the server sends to a client: for each key, its current value as a string; the
     * derived effective mode; whether Iron's is loaded; and the result of the client's last apply.
     */
    public record Snapshot(Map<String, String> values, String effectiveMode, boolean ironsPresent,
                           boolean canEdit, String resultKey, String resultDetail,
                           ClientPolicy policy) {
        public Snapshot {
            // The map is copied in order and wrapped, so later changes to the caller's map do not
            // reach the snapshot.
            values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            // Null result strings become empty because writeUtf needs a non-null value.
            resultKey = resultKey == null ? "" : resultKey;
            resultDetail = resultDetail == null ? "" : resultDetail;
            policy = policy == null ? ClientPolicy.DEFAULTS : policy;
        }

        /**
         * Field order and length limits here must match read() exactly: 64 for values and mode,
         * 128 for the key, 256 for the detail.
         */
        public void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(values.size());
            values.forEach((key, value) -> {
                buffer.writeUtf(key, MAX_STRING);
                buffer.writeUtf(value, MAX_STRING);
            });
            buffer.writeUtf(effectiveMode, MAX_STRING);
            buffer.writeBoolean(ironsPresent);
            buffer.writeBoolean(canEdit);
            buffer.writeUtf(resultKey, 128);
            buffer.writeUtf(resultDetail, 256);
            policy.write(buffer);
        }

        public static Snapshot read(FriendlyByteBuf buffer) {
            int size = buffer.readVarInt();
            // The count is checked before looping, so a negative or oversized count fails instead
            // of reading entries.
            if (size < 0 || size > MAX_ENTRIES) {
                throw new IllegalArgumentException("settings snapshot lists " + size + " entries");
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                // A duplicate key keeps its last value.
                values.put(buffer.readUtf(MAX_STRING), buffer.readUtf(MAX_STRING));
            }
            return new Snapshot(values, buffer.readUtf(MAX_STRING), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readUtf(128), buffer.readUtf(256),
                    ClientPolicy.read(buffer));
        }
    }

    /** A client's requested map of setting keys to raw string values. */
    public static Map<String, String> readRequest(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("settings request lists " + size + " entries");
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            out.put(buffer.readUtf(MAX_STRING), buffer.readUtf(MAX_STRING));
        }
        return out;
    }

    /** Writes a request: setting keys mapped to their raw string values, at most {@link #MAX_ENTRIES}. */
    public static void writeRequest(FriendlyByteBuf buffer, Map<String, String> request) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(request.entrySet());
        // The count written is the count the loop sends, so the reader stays aligned when a
        // request over 32 entries is cut to its first 32 in iteration order.
        buffer.writeVarInt(Math.min(entries.size(), MAX_ENTRIES));
        for (int i = 0; i < Math.min(entries.size(), MAX_ENTRIES); i++) {
            // A key or value longer than 64 characters fails to encode; it is not shortened.
            buffer.writeUtf(entries.get(i).getKey(), MAX_STRING);
            buffer.writeUtf(entries.get(i).getValue(), MAX_STRING);
        }
    }

    /** The current server values of every known key. */
    public static Map<String, String> current() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Setting setting : SETTINGS) {
            // Booleans render as "true" or "false", the exact forms parse() accepts, so current
            // values can be sent back unchanged.
            out.put(setting.key(), String.valueOf(value(setting.key()).get()));
        }
        return out;
    }
}
