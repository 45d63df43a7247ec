// Stand-in for Minecraft's Attribute (1.21.1, Mojang names): a kind of entity stat with its default value;
// values are kept by AttributeInstance. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public boolean isClientSyncable() {
        return syncable;
    }

    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    /** The value an instance settles on; an unbounded attribute keeps it as it is. */
    public double sanitizeValue(double value) {
        return value;
    }
}
