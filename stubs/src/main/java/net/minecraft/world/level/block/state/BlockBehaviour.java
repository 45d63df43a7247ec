// Stand-in for Minecraft's BlockBehaviour (1.21.1, Mojang names): the properties every block kind is built from.
// Not Minecraft's code.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        boolean air;
        boolean collides = true;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            air = true;
            collides = false;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            return this;
        }

        public Properties strength(float strength) {
            return this;
        }
    }
}
