// Stand-in for Minecraft's GameType (1.21.1, Mojang names): the four game modes. Not Minecraft's code.
package net.minecraft.world.level;

import java.util.Locale;

/**
 * There is no lookup by numeric id here, unlike Minecraft's byId.
 */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public int getId() {
        return ordinal();
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }

    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return SURVIVAL;
    }
}
