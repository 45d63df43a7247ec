// Stand-in for Minecraft's Property (1.21.1, Mojang names): a named block-state property and the values it
// takes, each with its name as the save files write it. Not Minecraft's code.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Equality is identity in this stub; Minecraft's Property compares name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** Every value, the first being the one a block's plainest state takes. */
    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String value) {
        return getPossibleValues().stream().filter(v -> getName(v).equals(value)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
