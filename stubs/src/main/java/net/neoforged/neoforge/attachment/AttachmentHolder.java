// Stand-in for NeoForge's AttachmentHolder: what an entity holds of each attachment type, made on its first read, and
// saved with the entity under the types' registry ids.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, key -> key.create(this));
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Takes over a copy of each of {@code from}'s attachments; after a death only those kept on death. */
    @SuppressWarnings("unchecked")
    void copyFrom(AttachmentHolder from, boolean isDeath, HolderLookup.Provider provider) {
        from.attachments.forEach((type, value) -> {
            if (!isDeath || type.copyOnDeath) {
                attachments.put(type, ((AttachmentType<Object>) type).copy(value, this, provider));
            }
        });
    }

    /** Each held attachment of a registered type, written out under the type's id. */
    @SuppressWarnings("unchecked")
    protected CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        attachments.forEach((type, value) -> {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id != null) {
                tag.put(id.toString(), ((INBTSerializable<Tag>) value).serializeNBT(provider));
            }
        });
        return tag;
    }

    /** Replaces the attachments of the registered types that the tag names with what it holds for them. */
    @SuppressWarnings("unchecked")
    protected void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String id : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.tryParse(id));
            // An id with no registered type is skipped silently here; NeoForge logs an error for
            // it before skipping.
            if (type != null) {
                Object value = type.create(this);
                ((INBTSerializable<Tag>) value).deserializeNBT(provider, tag.get(id));
                attachments.put(type, value);
            }
        }
    }
}
