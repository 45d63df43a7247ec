// Stand-in for Iron's Spells' DataAttachmentRegistry: each entity's magic data held as an attachment, so that it is
// saved with the entity. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class DataAttachmentRegistry {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "irons_spellbooks");
    public static final Supplier<AttachmentType<MagicData>> MAGIC_DATA = ATTACHMENT_TYPES.register("magic_data",
            () -> AttachmentType.serializable(holder -> MagicData.forEntity((LivingEntity) holder)).build());

    private DataAttachmentRegistry() {
    }
}
