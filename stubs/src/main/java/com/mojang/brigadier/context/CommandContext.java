// Stand-in for brigadier's CommandContext (com.mojang:brigadier, served by no registry): the source and the
// named argument values that parsing a command line produced. Written from this mod's call sites; a small
// working replacement, not Mojang's code.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments = new HashMap<>();

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public void putArgument(String name, Object value) {
        arguments.put(name, value);
    }

    /** The parsed value of a named argument; a name that was not parsed, or another type, is a programming error. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A primitive class such as int.class never matches here; brigadier maps it to its wrapper
        // first, so it accepts one.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
