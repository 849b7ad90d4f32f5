// Stand-in for Minecraft's GameTestSequence: only what this mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

/** Steps run one after another as the test ticks: waits, actions and checks. */
public class GameTestSequence {
    private interface Step {
        /** True once the step is done. */
        boolean tick(long now);
    }

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        helper.onEachTick(this::tick);
    }

    private void tick() {
        long now = helper.getTick();
        while (!steps.isEmpty() && steps.peekFirst().tick(now)) {
            steps.removeFirst();
        }
    }

    public GameTestSequence thenIdle(int ticks) {
        long[] until = {-1};
        steps.addLast(now -> {
            if (until[0] < 0) until[0] = now + ticks;
            return now >= until[0];
        });
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.addLast(now -> {
            action.run();
            return true;
        });
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        return thenIdle(ticks).thenExecute(action);
    }

    /** Waits until the check stops throwing. */
    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.addLast(now -> {
            try {
                check.run();
                return true;
            } catch (GameTestAssertException e) {
                helper.lastCheck(e);
                return false;
            }
        });
        return this;
    }

    public void thenSucceed() {
        steps.addLast(now -> {
            helper.succeed();
            return true;
        });
    }

}
