// Stand-in for Minecraft's GameTestSequence (1.21.1, Mojang names): steps of a game test run one after another on
// the helper's ticks: a wait until a check passes, an action, an action after some ticks, then success. Written
// from this mod's call sites; not Minecraft's code.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();

    private static final class Step {
        int ticksLeft;
        final Runnable action;
        final boolean retried;

        Step(int ticksLeft, Runnable action, boolean retried) {
            this.ticksLeft = ticksLeft;
            this.action = action;
            this.retried = retried;
        }
    }

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        helper.onEachTick(this::tick);
    }

    /** Waits, tick after tick, until the check throws no GameTestAssertException. */
    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(new Step(0, check, true));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(0, action, false));
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        steps.add(new Step(ticks, action, false));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(0, helper::succeed, false));
    }

    private void tick() {
        while (!steps.isEmpty()) {
            Step step = steps.peek();
            if (step.ticksLeft-- > 0) {
                return;
            }
            try {
                step.action.run();
            } catch (GameTestAssertException notYet) {
                if (step.retried) {
                    // This step is retried without end here, whereas the game fails the test once
                    // its timeout passes.
                    return;
                }
                // The failure leaves the server tick here, whereas in the game a failed step fails
                // the test.
                throw notYet;
            }
            steps.poll();
        }
    }
}
