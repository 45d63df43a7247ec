// Stand-in for Minecraft's ContainerLevelAccess (1.21.1, Mojang names): the level and position a menu belongs
// to, or none. Not Minecraft's code.
package net.minecraft.world.inventory;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Only the fallback form of evaluate exists here; Minecraft's also has an Optional form and
 * execute.
 */
public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
        @Override
        public <T> T evaluate(BiFunction<Level, BlockPos, T> function, T fallback) {
            return fallback;
        }
    };

    <T> T evaluate(BiFunction<Level, BlockPos, T> function, T fallback);

    static ContainerLevelAccess create(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> T evaluate(BiFunction<Level, BlockPos, T> function, T fallback) {
                return function.apply(level, pos);
            }
        };
    }
}
