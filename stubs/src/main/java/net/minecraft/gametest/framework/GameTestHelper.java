// Stand-in for Minecraft's GameTestHelper (1.21.1, Mojang names): what one running game test uses: its level, its
// structure's origin (relative positions become absolute ones), blocks and entities placed there, checks that throw
// GameTestAssertException, and work timed by server ticks (delays, each-tick checks, sequences) until the test
// succeeds. The GameTest server that places the structure and makes the helper is the host's and is not run here.
// Written from this mod's call sites; not Minecraft's code.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private final Consumer<ServerTickEvent.Post> ticker = event -> tick();
    private long tick;
    private boolean done;

    private record Delayed(long at, Runnable task) {}

    /** The helper of a test whose structure stands at {@code origin}; it runs its timed work on server ticks. */
    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, ticker);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, 3);
    }

    public void assertBlockPresent(Block block, BlockPos relative) {
        BlockState state = level.getBlockState(absolutePos(relative));
        assertTrue(state.is(block), "expected " + block + " at " + relative.toShortString() + ", found " + state);
    }

    public BlockEntity getBlockEntity(BlockPos relative) {
        return level.getBlockEntity(absolutePos(relative));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 relative) {
        E entity = type.create(level);
        entity.moveTo(absoluteVec(relative));
        level.addFreshEntity(entity);
        return entity;
    }

    /** A mob spawned without AI, so it stays where the test put it. */
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, Vec3 relative) {
        E mob = spawn(type, relative);
        mob.setNoAi(true);
        return mob;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    /** Ends the test as passed; its timed work stops. */
    public void succeed() {
        done = true;
        NeoForge.EVENT_BUS.unregister(ticker);
    }

    /** Succeeds on the first tick at which the check throws no GameTestAssertException. */
    public void succeedWhen(Runnable check) {
        onEachTick(() -> {
            try {
                check.run();
            } catch (GameTestAssertException notYet) {
                return;
            }
            succeed();
        });
    }

    public void runAfterDelay(long ticks, Runnable task) {
        delayed.add(new Delayed(tick + ticks, task));
    }

    public void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence(this);
    }

    /**
     * Nothing here enforces a timeout: a test that never succeeds keeps ticking. A
     * GameTestAssertException thrown by a task also leaves this server-tick listener instead of
     * failing the test. The game, by contrast, fails the test on a thrown check or once its
     * timeout ticks pass.
     */
    private void tick() {
        tick++;
        for (Delayed due : List.copyOf(delayed)) {
            if (!done && due.at() <= tick) {
                delayed.remove(due);
                due.task().run();
            }
        }
        for (Runnable task : List.copyOf(eachTick)) {
            if (!done) {
                task.run();
            }
        }
    }
}
