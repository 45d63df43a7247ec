// Stand-in for Minecraft's LivingEntity (1.21.1, Mojang names): an entity with health, attributes (summed per
// operation by AttributeInstance), active mob effects kept in a map (whose attribute modifiers apply while they
// last) and equipment in hand and armour slots. Combat and AI are the engine's: damage only lowers health.
// Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What each slot held when its item's attribute modifiers were last applied. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float yHeadRot;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float value) {
        health = Math.max(0.0F, Math.min(getMaxHealth(), value));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /** Heals by the amount NeoForge's heal event leaves, unless the event is canceled. */
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (!event.isCanceled() && getHealth() > 0.0F) {
            setHealth(getHealth() + event.getAmount());
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    /** Beds are the engine's work: nobody sleeps on this host. */
    public boolean isSleeping() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike Minecraft, there is no hurt cooldown, so every hit in the same tick lands in
        // full, and no armour or absorption lowers the amount.
        if (isInvulnerable() || isDeadOrDying() || amount <= 0
                || !CommonHooks.onEntityIncomingDamage(this, new DamageContainer(source, amount))) {
            return false;
        }
        // Health reaching zero neither kills nor removes the entity here; Minecraft then calls
        // die, posts the death event and later removes it.
        setHealth(getHealth() - amount);
        lastDamageSource = source;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
        return true;
    }

    /** The source of the last damage this entity took, or null. */
    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    // --- mob effects ---

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /** Adds or merges the effect; its attribute modifiers follow the resulting amplifier. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // No NeoForge mob-effect events are posted here; Minecraft first asks
        // MobEffectEvent.Applicable, which can refuse the effect, and posts MobEffectEvent.Added.
        MobEffectInstance current = activeEffects.get(instance.getEffect());
        if (current == null) {
            MobEffectInstance added = new MobEffectInstance(instance);
            activeEffects.put(instance.getEffect(), added);
            instance.getEffect().value().addAttributeModifiers(attributes, added.getAmplifier());
            instance.getEffect().value().onEffectStarted(this, added.getAmplifier());
            return true;
        }
        if (current.update(instance)) {
            current.getEffect().value().removeAttributeModifiers(attributes);
            current.getEffect().value().addAttributeModifiers(attributes, current.getAmplifier());
            return true;
        }
        return false;
    }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // Minecraft posts NeoForge's MobEffectEvent.Remove first and keeps the effect if it is
        // canceled; this stub removes it without asking.
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed == null) {
            return false;
        }
        effect.value().removeAttributeModifiers(attributes);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        for (Holder<MobEffect> effect : java.util.List.copyOf(activeEffects.keySet())) {
            removeEffect(effect);
        }
        return any;
    }

    /** Counts every effect down by one tick and drops the ones that ran out. */
    protected void tickEffects() {
        Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Holder<MobEffect>, MobEffectInstance> entry = it.next();
            if (!entry.getValue().tick(this)) {
                it.remove();
                entry.getKey().value().removeAttributeModifiers(attributes);
            }
        }
    }

    /**
     * Moves the worn and held items' attribute modifiers onto the attributes: for each slot whose stack changed,
     * the old stack's modifiers for that slot come off and the new stack's go on.
     */
    protected void detectEquipmentUpdates() {
        // No LivingEquipmentChangeEvent is posted for a changed slot here, as NeoForge does in
        // Minecraft.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(last, now)) {
                continue;
            }
            last.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                    .forEach(slot, (attribute, modifier) -> getAttribute(attribute).removeModifier(modifier.id()));
            now.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                    .forEach(slot, (attribute, modifier) -> getAttribute(attribute).addOrUpdateTransientModifier(modifier));
            lastEquipment.put(slot, now.copy());
        }
    }

    @Override
    public void tick() {
        super.tick();
        tickEffects();
        detectEquipmentUpdates();
    }

    // --- equipment ---

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
        // Modifiers apply at once here; Minecraft picks up equipment changes only on the entity's
        // next tick.
        detectEquipmentUpdates();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

}
