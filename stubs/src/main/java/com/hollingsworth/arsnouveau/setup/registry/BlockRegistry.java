// Stand-in for Ars Nouveau's BlockRegistry: the Ars blocks and block entity types this mod names, registered
// through DeferredRegisters on the Ars stand-in's mod bus. A stand-in written from this mod's call sites; not Ars
// Nouveau's code.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.common.block.BasicSpellTurret;
import com.hollingsworth.arsnouveau.common.block.RitualBrazierBlock;
import com.hollingsworth.arsnouveau.common.block.SourceJar;
import com.hollingsworth.arsnouveau.common.block.tile.BasicSpellTurretTile;
import com.hollingsworth.arsnouveau.common.block.tile.RitualBrazierTile;
import com.hollingsworth.arsnouveau.common.block.tile.SourceJarTile;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BlockRegistry {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "ars_nouveau");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ars_nouveau");

    public static final DeferredHolder<Block, SourceJar> SOURCE_JAR = BLOCKS.register("source_jar", SourceJar::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SourceJarTile>> SOURCE_JAR_TILE =
            BLOCK_ENTITIES.register("source_jar", () -> new BlockEntityType<>(SourceJarTile::new, Set.of(SOURCE_JAR.get())));

    public static final DeferredHolder<Block, RitualBrazierBlock> RITUAL_BLOCK = BLOCKS.register("ritual_brazier", RitualBrazierBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RitualBrazierTile>> RITUAL_TILE =
            BLOCK_ENTITIES.register("ritual_brazier", () -> new BlockEntityType<>(RitualBrazierTile::new, Set.of(RITUAL_BLOCK.get())));

    public static final DeferredHolder<Block, BasicSpellTurret> BASIC_SPELL_TURRET =
            BLOCKS.register("basic_spell_turret", BasicSpellTurret::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BasicSpellTurretTile>> BASIC_SPELL_TURRET_TILE =
            BLOCK_ENTITIES.register("basic_spell_turret", () -> new BlockEntityType<>(BasicSpellTurretTile::new,
                    Set.of(BASIC_SPELL_TURRET.get())));
    /** The light Light puts down, and the temporary one. */
    public static final DeferredHolder<Block, Block> LIGHT_BLOCK = BLOCKS.register("light_block", () -> new Block(Block.Properties.of()));
    /**
     * This block and LIGHT_BLOCK are plain Blocks with default properties, so they give no light
     * and keep full collision, unlike Ars's light blocks, which glow and can be walked through.
     */
    public static final DeferredHolder<Block, Block> T_LIGHT_BLOCK = BLOCKS.register("t_light_block", () -> new Block(Block.Properties.of()));

    private BlockRegistry() {}
}
