// Stand-in for NeoForge's config specification: a tree of named values with defaults and checks, held in a
// plain TOML file ([section] headers, key = value lines, strings quoted, # comments).
// Values cannot be read before the file is loaded; loading replaces missing or invalid values with their
// defaults and rewrites the file when it changed anything.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModConfigSpec");

    /** Values by dotted path, in definition order. */
    private final Map<String, ConfigValue<?>> values;
    /** Comments of the sections, by dotted path. */
    private final Map<String, String[]> sectionComments;
    private final Map<String, Object> data = new LinkedHashMap<>();
    private Path file;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String[]> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    @Override
    public synchronized void load(Path file) {
        this.file = file;
        Map<String, Object> read = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try {
                read = Toml.read(Files.readAllLines(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        boolean corrected = !Files.exists(file) || !read.keySet().equals(values.keySet());
        data.clear();
        for (Map.Entry<String, ConfigValue<?>> entry : values.entrySet()) {
            Object raw = read.get(entry.getKey());
            Object value = raw == null ? null : entry.getValue().fromFile(raw);
            // An out-of-range number is replaced by its default here; NeoForge's spec clamps such
            // a number to the nearest bound of its range instead.
            if (value == null || !entry.getValue().test(value)) {
                if (raw != null) {
                    LOGGER.warn("Config value {} in {} is invalid ({}); using the default", entry.getKey(), file, raw);
                }
                value = entry.getValue().getDefault();
                corrected = true;
            }
            data.put(entry.getKey(), value);
        }
        loaded = true;
        if (corrected) {
            save();
        }
    }

    /** Writes the current values to the loaded file. */
    public synchronized void save() {
        if (!loaded) {
            throw new IllegalStateException("Cannot save config value before config is loaded.");
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, Toml.write(values, sectionComments, data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized Object read(String path) {
        if (!loaded) {
            throw new IllegalStateException("Cannot get config value before config is loaded.");
        }
        return data.get(path);
    }

    private synchronized void write(String path, Object value) {
        if (!loaded) {
            throw new IllegalStateException("Cannot set config value before config is loaded.");
        }
        data.put(path, value);
    }

    /** Builds a spec: push/pop open and close sections, comment applies to the next value or section. */
    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String[]> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            for (String part : path.split("\\.")) {
                currentPath.add(part);
                if (comment.length > 0) {
                    sectionComments.put(String.join(".", currentPath), comment);
                    comment = new String[0];
                }
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop a section when none was pushed");
            }
            currentPath.removeLast();
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(path, defaultValue, type::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(key(path), () -> defaultValue, validator, comment()));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(key(path), defaultValue, comment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // Unlike NeoForge, no "Range:" line is added to this value's comment when the file is
            // written.
            return add(new IntValue(key(path), defaultValue, min, max, comment()));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(path), defaultValue, min, max, comment()));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(sectionComments));
            values.values().forEach(value -> value.spec = spec);
            return spec;
        }

        private String key(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return String.join(".", full);
        }

        private String[] comment() {
            String[] out = comment;
            comment = new String[0];
            return out;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String path = ((ConfigValue<?>) value).path;
            if (values.containsKey(path)) {
                throw new IllegalArgumentException("Config value " + path + " is defined twice");
            }
            values.put(path, value);
            return value;
        }
    }

    /** One value of a spec; get() and set() work once the spec's file is loaded. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private final String[] comment;
        private ModConfigSpec spec;

        ConfigValue(String path, Supplier<T> defaultSupplier, Predicate<Object> validator, String[] comment) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.comment = comment;
        }

        @Override
        public T get() {
            return getRaw();
        }

        @SuppressWarnings("unchecked")
        public T getRaw() {
            return (T) spec().read(path);
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            spec().write(path, value);
        }

        private ModConfigSpec spec() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            return spec;
        }

        boolean test(Object value) {
            return validator.test(value);
        }

        /** Turns a value as the file holds it into this value's type (whole numbers are read as Long). */
        Object fromFile(Object raw) {
            Object defaultValue = getDefault();
            if (raw instanceof Long l && defaultValue instanceof Integer && l == l.intValue()) {
                return l.intValue();
            }
            if (raw instanceof Long l && defaultValue instanceof Double) {
                return l.doubleValue();
            }
            return raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String[] comment) {
            super(path, () -> defaultValue, Boolean.class::isInstance, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max, String[] comment) {
            super(path, () -> defaultValue, value -> value instanceof Integer i && i >= min && i <= max, comment);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max, String[] comment) {
            super(path, () -> defaultValue, value -> value instanceof Double d && d >= min && d <= max, comment);
        }
    }

    /** The plain TOML subset this spec writes and reads. */
    private static final class Toml {
        static List<String> write(Map<String, ConfigValue<?>> values, Map<String, String[]> sectionComments,
                                  Map<String, Object> data) {
            List<String> lines = new ArrayList<>();
            // Values at the top level come first, then each section in the order of its first value.
            Map<String, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
            bySection.put("", new ArrayList<>());
            for (ConfigValue<?> value : values.values()) {
                int dot = value.path.lastIndexOf('.');
                bySection.computeIfAbsent(dot < 0 ? "" : value.path.substring(0, dot), k -> new ArrayList<>()).add(value);
            }
            for (Map.Entry<String, List<ConfigValue<?>>> section : bySection.entrySet()) {
                if (!section.getKey().isEmpty()) {
                    if (!lines.isEmpty()) {
                        lines.add("");
                    }
                    for (String line : sectionComments.getOrDefault(section.getKey(), new String[0])) {
                        lines.add("#" + line);
                    }
                    lines.add("[" + section.getKey() + "]");
                }
                for (ConfigValue<?> value : section.getValue()) {
                    for (String line : value.comment) {
                        lines.add("#" + line);
                    }
                    String name = value.path.substring(value.path.lastIndexOf('.') + 1);
                    lines.add(name + " = " + format(data.get(value.path)));
                }
            }
            return lines;
        }

        private static String format(Object value) {
            if (value instanceof String s) {
                return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            return String.valueOf(value);
        }

        /** Values by dotted path; a line that cannot be read is skipped, so its value falls back to the default. */
        static Map<String, Object> read(List<String> lines) {
            Map<String, Object> out = new LinkedHashMap<>();
            String section = "";
            for (String rawLine : lines) {
                String line = rawLine.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A header followed by a # comment fails this test and then is skipped as a line
                // with no '=', so the keys under it are read into the previous section; TOML
                // allows a comment after a header.
                if (line.startsWith("[") && line.endsWith("]") && !line.contains("=")) {
                    section = line.substring(1, line.length() - 1).strip();
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    LOGGER.warn("Skipping config line '{}'", rawLine);
                    continue;
                }
                String key = line.substring(0, eq).strip();
                try {
                    Parser parser = new Parser(line.substring(eq + 1));
                    Object value = parser.value();
                    parser.end();
                    out.put(section.isEmpty() ? key : section + "." + key, value);
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Skipping config line '{}': {}", rawLine, e.getMessage());
                }
            }
            return out;
        }

        private static final class Parser {
            private final String text;
            private int pos;

            Parser(String text) {
                this.text = text;
            }

            Object value() {
                skipSpace();
                if (pos >= text.length()) {
                    throw new IllegalArgumentException("missing value");
                }
                char c = text.charAt(pos);
                if (c == '"') {
                    return string();
                }
                int start = pos;
                while (pos < text.length() && text.charAt(pos) != '#' && !Character.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
                String word = text.substring(start, pos);
                if (word.equals("true") || word.equals("false")) {
                    return Boolean.valueOf(word);
                }
                try {
                    // TOML number forms such as 1_000, 0x1F or inf throw here, and so do arrays
                    // and inline tables, so their line is skipped and the value falls back to its
                    // default; NightConfig, which NeoForge reads TOML with, accepts them.
                    return word.matches("[+-]?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("not a value: " + word);
                }
            }

            private String string() {
                StringBuilder out = new StringBuilder();
                pos++;
                while (pos < text.length()) {
                    char c = text.charAt(pos++);
                    if (c == '"') {
                        return out.toString();
                    }
                    if (c == '\\' && pos < text.length()) {
                        char escaped = text.charAt(pos++);
                        out.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped);
                    } else {
                        out.append(c);
                    }
                }
                throw new IllegalArgumentException("unterminated string");
            }

            void end() {
                skipSpace();
                if (pos < text.length() && text.charAt(pos) != '#') {
                    throw new IllegalArgumentException("unexpected text after the value");
                }
            }

            private void skipSpace() {
                while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                    pos++;
                }
            }
        }
    }
}
