/*
 * Registers three per-player attachment types in the ars_n_spells namespace. Each builds its empty
 * default through the data class's no-argument constructor and is saved with the player through
 * that class's NBT methods. The suppliers resolve only after ATTACHMENT_TYPES has been registered
 * to its event bus and registration has run.
 */
package com.selradex.arsnspells.data;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The data this mod keeps on each player. NeoForge copies it to the new entity when a player
 * returns from the End; after a death only affinity and progression are kept, so a respawned
 * player starts with no cooldown.
 */
public final class AttachmentTypes {
    /**
     * All three entries live in this one register, so registering it once registers them all.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "ars_n_spells");

    public static final Supplier<AttachmentType<AffinityData>> AFFINITY = ATTACHMENT_TYPES.register("affinity",
            () -> AttachmentType.serializable(AffinityData::new).copyOnDeath().build());

    public static final Supplier<AttachmentType<CooldownData>> COOLDOWN = ATTACHMENT_TYPES.register("cooldown",
            () -> AttachmentType.serializable(CooldownData::new).build());

    public static final Supplier<AttachmentType<ProgressionData>> PROGRESSION = ATTACHMENT_TYPES.register("progression",
            () -> AttachmentType.serializable(ProgressionData::new).copyOnDeath().build());

    private AttachmentTypes() {
    }
}
