// Stand-in for Minecraft's RangedAttribute (1.21.1, Mojang names): an attribute clamped to [min, max]. Not
// Minecraft's code.
package net.minecraft.world.entity.ai.attributes;

/**
 * Unlike Minecraft's class, this stub has no getMinValue or getMaxValue to read the bounds back.
 */
public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        if (minValue > maxValue || defaultValue < minValue || defaultValue > maxValue) {
            throw new IllegalArgumentException("Default value must lie within [min, max] for " + descriptionId);
        }
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
