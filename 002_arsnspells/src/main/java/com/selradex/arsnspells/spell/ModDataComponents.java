/*
 * Registers this mod's item data components under the ars_n_spells namespace. The holders resolve
 * once DATA_COMPONENTS has been attached to the mod event bus and registration has run. All three
 * components are both saved with the item and synced to clients.
 */
package com.selradex.arsnspells.spell;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** This mod's item data components. */
public final class ModDataComponents {
    /**
     * The namespace here must match the mod id used elsewhere, such as the event subscriber's
     * modid.
     */
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "ars_n_spells");

    /** The cross-mod spells a carrier or an Iron's book holds. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CrossModSpellList>> CROSS_SPELLS =
            DATA_COMPONENTS.register("cross_spells", () -> DataComponentType.<CrossModSpellList>builder()
                    .persistent(CrossModSpellList.CODEC).networkSynchronized(CrossModSpellList.STREAM_CODEC).build());

    /** The layout version of a book's cross-mod spells; a book of a newer one is left as it is. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SCHEMA_VERSION =
            DATA_COMPONENTS.register("schema_version", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /** How many wheel slots an Iron's book had before this mod added proxy slots to it. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> NATIVE_BASE_CAPACITY =
            DATA_COMPONENTS.register("native_base_capacity", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    private ModDataComponents() {}
}
