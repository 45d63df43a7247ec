// Stand-in for Minecraft's TranslatableContents (1.21.1, Mojang names): a translation key with arguments, shown
// through the current Language; %s and %n$s take the arguments in turn or by position, %% is a percent sign.
// Written from this mod's call sites; not Minecraft's code.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String resolve() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        try {
            return format(format);
        } catch (IllegalArgumentException badFormat) {
            return format;
        }
    }

    private String format(String format) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            // A lone % at the very end is kept as text here; in Minecraft it is an unsupported
            // format, so the raw format string is shown instead.
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                i++;
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
            } else if (d == 's') {
                out.append(argument(next++));
                i += 2;
            } else {
                int end = format.indexOf("$s", i);
                if (end < 0) {
                    throw new IllegalArgumentException("Unsupported format: " + format);
                }
                out.append(argument(Integer.parseInt(format.substring(i + 1, end)) - 1));
                i = end + 2;
            }
        }
        return out.toString();
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("Missing argument " + index + " for " + key);
        }
        Object arg = args[index];
        // Component arguments are flattened to plain text here; Minecraft keeps them as
        // components, with their style.
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
