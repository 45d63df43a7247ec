// Stand-in for Minecraft's Pack (1.21.1, Mojang names): a pack on offer, with its location, its metadata (read
// from the pack when it is made) and its selection rules; open() gives its files. Not Minecraft's code.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;

import org.jetbrains.annotations.Nullable;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    private Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** The pack, or null when its metadata cannot be read. */
    public static @Nullable Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selectionConfig) {
        try (PackResources primary = resources.openPrimary(location)) {
            // Only the pack section is read here; Minecraft's also reads requested features and
            // overlays and checks the pack's format compatibility.
            PackMetadataSection section = primary.getMetadataSection(PackMetadataSection.TYPE);
            return section == null ? null
                    : new Pack(location, resources, new Metadata(section.description(), section.packFormat()), selectionConfig);
        }
    }

    public PackLocationInfo location() {
        return location;
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    public record Metadata(Component description, int packFormat) {
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
