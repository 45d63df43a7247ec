// Stand-in for Minecraft's DamageSource (1.21.1, Mojang names): one hit's kind and the entity responsible for
// it. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;

    /** {@code directEntity} touched the victim (a projectile); {@code causingEntity} is responsible for it. */
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        // directEntity is dropped here; the game's DamageSource keeps it and returns it from
        // getDirectEntity.
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    /** The entity responsible (a projectile's owner). */
    public Entity getEntity() {
        return causingEntity;
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    public DamageType type() {
        return type.value();
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
