// Stand-in for NeoForge's AttachmentHolder: what an entity holds of each attachment type, made on its first read.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, AttachmentType::create);
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Takes over a copy of each of {@code from}'s attachments; after a death only those kept on death. */
    @SuppressWarnings("unchecked")
    void copyFrom(AttachmentHolder from, boolean isDeath, HolderLookup.Provider provider) {
        from.attachments.forEach((type, value) -> {
            if (!isDeath || type.copyOnDeath) {
                attachments.put(type, ((AttachmentType<Object>) type).copy(value, provider));
            }
        });
    }
}
