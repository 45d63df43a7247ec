/*
 * Lists the server mechanics settings that can be edited remotely, each with a kind that decides
 * how its wire string is parsed. A request arrives as key to string pairs; setting() finds the
 * entry, parse() turns the raw string into a typed value or null, and value() maps the key to the
 * backing AnsConfig value. current() reads every listed setting into an ordered map, which
 * Snapshot carries back together with the effective mode, edit flags, the last result and the
 * client presentation policy. Readers and writers share MAX_ENTRIES and MAX_STRING, so both sides
 * must read and write fields in the same order with the same limits.
 */
package com.selradex.arsnspells.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The server's mechanics settings, exposed for remote editing: the editable keys, their
 * backing config values, parsing of wire strings, and the request and snapshot packets.
 */
public final class AnsSettings {
    public static final String MODE = "mana_unification_mode";

    public enum Kind { BOOLEAN, MODE, COOLDOWN_TICKS }

    public record Setting(String key, Kind kind) {}

    /**
     * The order here fixes the order of current() and of the snapshot; every key listed must also
     * have a case in value(), since current() calls get() on its result.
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
        new Setting("debug_mode", Kind.BOOLEAN)
    );

    /**
     * Upper bound on entries in a request or snapshot, above the 11 settings listed; MAX_STRING
     * caps each key and value string on the wire.
     */
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_STRING = 64;

    private AnsSettings() {}

    public static Setting setting(String key) {
        // Exact, case-sensitive linear search; an unknown key gives null.
        for (Setting s : SETTINGS) if (s.key().equals(key)) return s;
        return null;
    }

    /**
     * The raw casts let callers get and set any of the backing values as Object whatever their
     * type; an unknown key gives null.
     */
    static ForgeConfigSpec.ConfigValue<Object> value(String key) {
        return switch (key) {
            case "enable_mana_unification" -> (ForgeConfigSpec.ConfigValue) AnsConfig.ENABLE_MANA_UNIFICATION;
            case MODE -> (ForgeConfigSpec.ConfigValue) AnsConfig.MANA_UNIFICATION_MODE;
            case "enable_resonance_system" -> (ForgeConfigSpec.ConfigValue) AnsConfig.ENABLE_RESONANCE_SYSTEM;
            case "enable_cooldown_system" -> (ForgeConfigSpec.ConfigValue) AnsConfig.ENABLE_COOLDOWN_SYSTEM;
            case "enable_progression_system" -> (ForgeConfigSpec.ConfigValue) AnsConfig.ENABLE_PROGRESSION_SYSTEM;
            case "enable_affinity_system" -> (ForgeConfigSpec.ConfigValue) AnsConfig.ENABLE_AFFINITY_SYSTEM;
            case "respect_armor_bonuses" -> (ForgeConfigSpec.ConfigValue) AnsConfig.respectArmorBonuses;
            case "respect_enchantments" -> (ForgeConfigSpec.ConfigValue) AnsConfig.respectEnchantments;
            case "enable_source_jar_synergy" -> (ForgeConfigSpec.ConfigValue) AnsConfig.ENABLE_SOURCE_JAR_SYNERGY;
            case "inscribed_ars_default_cooldown_ticks" -> (ForgeConfigSpec.ConfigValue) AnsConfig.INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS;
            case "debug_mode" -> (ForgeConfigSpec.ConfigValue) AnsConfig.DEBUG_MODE;
            default -> null;
        };
    }

    /** Parses a wire string to the typed value for the setting, or {@code null} when invalid. */
    static Object parse(Setting setting, String raw) {
        // Null or overlong input is rejected before the kind is looked at, for every kind.
        if (raw == null || raw.length() > MAX_STRING) return null;
        return switch (setting.kind()) {
            // Only lowercase "true" and "false" parse; "TRUE" gives null.
            case BOOLEAN -> "true".equals(raw) ? Boolean.TRUE : "false".equals(raw) ? Boolean.FALSE : null;
            case MODE -> {
                for (ManaUnificationMode mode : ManaUnificationMode.values()) {
                    // The input is lowercased with Locale.ROOT before each comparison, and the
                    // mode's own config name is returned, so a differently cased input that
                    // matches after lowercasing yields the stored spelling.
                    if (mode.getConfigName().equals(raw.toLowerCase(Locale.ROOT))) {
                        yield mode.getConfigName();
                    }
                }
                yield null;
            }
            case COOLDOWN_TICKS -> {
                try {
                    int value = Integer.parseInt(raw);
                    // Accepts 0 to 12000 inclusive: "12000" passes, "12001" and "-1" give null,
                    // and non-numeric or out-of-int text lands in the catch and also gives null.
                    yield value >= 0 && value <= 12000 ? value : null;
                } catch (NumberFormatException notNumeric) {
                    yield null;
                }
            }
        };
    }

    /** Current effective values, keyed for the list view. */
    public static Map<String, String> current() {
        Map<String, String> out = new LinkedHashMap<>();
        // String.valueOf turns each config value into its wire text, for example a Boolean into
        // "true".
        for (Setting setting : SETTINGS) out.put(setting.key(), String.valueOf(value(setting.key()).get()));
        return out;
    }

    /**
     * The presentation subset of the server config sent to clients: the hybrid mana bar
     * choice, whether the ring hides the mana bar, and the LP and virtue aura system flags.
     */
    public record ClientPolicy(String hybridManaBar, boolean hideManaBarWithRing,
                               boolean lpSystem, boolean virtueAuraSystem) {
        /**
         * Used by Snapshot when no policy is supplied.
         */
        public static final ClientPolicy DEFAULTS = new ClientPolicy("irons", true, true, true);

        public ClientPolicy {
            // Normalises to exactly "irons" or "ars": "IRONS" becomes "irons", while null or any
            // other text becomes "ars".
            hybridManaBar = "irons".equalsIgnoreCase(hybridManaBar) ? "irons" : "ars";
        }

        public static ClientPolicy current() {
            return new ClientPolicy(AnsConfig.HYBRID_MANA_BAR.get(),
                AnsConfig.HIDE_MANA_BAR_WITH_RING.get(), AnsConfig.ENABLE_LP_SYSTEM.get(),
                AnsConfig.ENABLE_VIRTUE_AURA_SYSTEM.get());
        }

        public boolean hybridShowsIrons() { return "irons".equals(hybridManaBar); }

        public void write(FriendlyByteBuf buffer) {
            // After normalisation the string is at most five characters, within the 8 that read()
            // also enforces.
            buffer.m_130072_(hybridManaBar, 8);
            buffer.writeBoolean(hideManaBarWithRing);
            buffer.writeBoolean(lpSystem);
            buffer.writeBoolean(virtueAuraSystem);
        }

        public static ClientPolicy read(FriendlyByteBuf buffer) {
            // Fields are read in the order write() puts them.
            return new ClientPolicy(buffer.m_130136_(8), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean());
        }
    }

    /** The response: current values, the effective mode, and the result of the last change. */
    public record Snapshot(Map<String, String> values, String effectiveMode,
                           boolean ironsPresent, boolean canEdit, String resultKey,
                           String resultDetail, ClientPolicy policy) {
        public Snapshot {
            // The map is copied in insertion order and wrapped, so later changes to the caller's
            // map don't reach the snapshot.
            values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            // Null result strings and policy are replaced so write() always has something to
            // encode.
            resultKey = resultKey == null ? "" : resultKey;
            resultDetail = resultDetail == null ? "" : resultDetail;
            policy = policy == null ? ClientPolicy.DEFAULTS : policy;
        }

        public void write(FriendlyByteBuf buffer) {
            // The reader rejects counts above MAX_ENTRIES, so values must hold at most 32 entries
            // for the packet to decode; current() supplies 11.
            buffer.m_130130_(values.size());
            values.forEach((key, value) -> {
                buffer.m_130072_(key, MAX_STRING);
                buffer.m_130072_(value, MAX_STRING);
            });
            buffer.m_130072_(effectiveMode, MAX_STRING);
            buffer.writeBoolean(ironsPresent);
            buffer.writeBoolean(canEdit);
            // The 128 and 256 limits must match the ones in read().
            buffer.m_130072_(resultKey, 128);
            buffer.m_130072_(resultDetail, 256);
            policy.write(buffer);
        }

        public static Snapshot read(FriendlyByteBuf buffer) {
            int count = buffer.m_130242_();
            // A negative or oversized count fails before any entries are read.
            if (count < 0 || count > MAX_ENTRIES) {
                throw new IllegalArgumentException("settings snapshot lists " + count + " entries");
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                // A repeated key keeps its first position but its later value.
                values.put(buffer.m_130136_(MAX_STRING), buffer.m_130136_(MAX_STRING));
            }
            // Java evaluates these arguments left to right, so the fields are consumed in the
            // order write() produced them.
            return new Snapshot(values, buffer.m_130136_(MAX_STRING), buffer.readBoolean(),
                buffer.readBoolean(), buffer.m_130136_(128), buffer.m_130136_(256),
                ClientPolicy.read(buffer));
        }
    }

    /** The request decoder, bounded to the same budget the encoder writes. */
    public static Map<String, String> readRequest(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("settings request lists " + count + " entries");
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            // As in Snapshot.read, a repeated key keeps its first position but its later value.
            out.put(buffer.m_130136_(MAX_STRING), buffer.m_130136_(MAX_STRING));
        }
        return out;
    }

    public static void writeRequest(FriendlyByteBuf buffer, Map<String, String> request) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(request.entrySet());
        // Only the first 32 entries in map iteration order are sent; a map of 40 writes a count of
        // 32 and drops the rest, so the count always passes the reader's bound.
        buffer.m_130130_(Math.min(entries.size(), MAX_ENTRIES));
        for (int index = 0; index < Math.min(entries.size(), MAX_ENTRIES); index++) {
            buffer.m_130072_(entries.get(index).getKey(), MAX_STRING);
            buffer.m_130072_(entries.get(index).getValue(), MAX_STRING);
        }
    }
}
