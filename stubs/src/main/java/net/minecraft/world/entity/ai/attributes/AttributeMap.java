// Stand-in for Minecraft's AttributeMap (1.21.1, Mojang names): an entity's attribute instances. In this stand-in
// every registered or held attribute has an instance, made at its default the first time it is asked for (the
// game fills the map from per-type defaults); changed client-synced instances are queued for the client. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> attributesToSync = new LinkedHashSet<>();

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, key -> new AttributeInstance(key, this::onAttributeModified));
    }

    /** A changed instance of a client-synced attribute waits here until the server sends it to the client. */
    private void onAttributeModified(AttributeInstance instance) {
        if (instance.getAttribute().value().isClientSyncable()) {
            attributesToSync.add(instance);
        }
    }

    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null && instance.hasModifier(id);
    }

    /**
     * An attribute the entity's type lacks gets an instance at its default here, where Minecraft's
     * throws.
     */
    public double getValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getBaseValue();
    }
}
