// Stand-in for Iron's Spells' MagicData: one entity's Iron's mana, recasts, cooldowns, synced data and the
// state of the cast in progress, kept per entity UUID so that it survives relog and respawn; its mana is saved with
// the entity. A stand-in
// written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerRecasts;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;

import io.redspace.ironsspellbooks.registries.DataAttachmentRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.util.INBTSerializable;

public class MagicData implements INBTSerializable<CompoundTag> {
    private static final Map<UUID, MagicData> BY_ENTITY = new ConcurrentHashMap<>();

    private float mana;
    private PlayerRecasts playerRecasts = new PlayerRecasts();
    private PlayerCooldowns playerCooldowns = new PlayerCooldowns();
    private final SyncedSpellData syncedData = new SyncedSpellData();
    private ICastData additionalCastData;
    private int castDurationRemaining;
    private boolean casting;
    private String castingSpellId = "";
    private ServerPlayer serverPlayer;

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return entity.getData(DataAttachmentRegistry.MAGIC_DATA);
    }

    /** The data kept for the entity's UUID. */
    public static MagicData forEntity(LivingEntity entity) {
        return BY_ENTITY.computeIfAbsent(entity.getUUID(), id -> new MagicData());
    }

    /** The server player this data belongs to, set again when the player object is replaced. */
    public void setServerPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public float getMana() {
        return mana;
    }

    public void setMana(float mana) {
        this.mana = mana;
    }

    public PlayerRecasts getPlayerRecasts() {
        return playerRecasts;
    }

    public PlayerCooldowns getPlayerCooldowns() {
        return playerCooldowns;
    }

    public SyncedSpellData getSyncedData() {
        return syncedData;
    }

    public ICastData getAdditionalCastData() {
        return additionalCastData;
    }

    public void setAdditionalCastData(ICastData data) {
        this.additionalCastData = data;
    }

    /** Starts a cast that lasts {@code castDuration} ticks. */
    public void initiateCast(AbstractSpell spell, int spellLevel, int castDuration, CastSource castSource,
                             String castingEquipmentSlot) {
        // The level, cast source and equipment slot are ignored here, while Iron's Spells'
        // MagicData keeps them for the cast in progress.
        this.castDurationRemaining = castDuration;
        this.casting = true;
        this.castingSpellId = spell.getSpellId();
    }

    /** Counts one tick of the cast down, never below zero. */
    public void handleCastDuration() {
        castDurationRemaining = Math.max(0, castDurationRemaining - 1);
    }

    /** The id of the spell being cast, or an empty id when none is. */
    public String getCastingSpellId() {
        return castingSpellId;
    }

    public boolean isCasting() {
        return casting;
    }

    public int getCastDurationRemaining() {
        return castDurationRemaining;
    }

    /** Ends the cast in progress and drops its data. */
    public void resetCastingState() {
        castDurationRemaining = 0;
        casting = false;
        castingSpellId = "";
        additionalCastData = null;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Only mana is saved here; Iron's Spells' MagicData also saves its cooldowns and recasts.
        tag.put("mana", FloatTag.valueOf(mana));
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        mana = tag.getFloat("mana");
    }
}
