/*
 * Unit tests for StateMachine covering chained transitions, a trigger fired from an entry action,
 * a trigger with no permitted transition, and the number of entry and exit actions run.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FXRobolectricTestRunner.class)
public class StateMachineTest {

    enum State {
        S1, S2, S3
    }

    enum Trigger {
        T1, T2
    }

    @Test
    public void testSimple() throws Exception {
        StateMachine<State, Trigger> stateMachine =
                new StateMachine<State, Trigger>(State.S1);

        stateMachine.configure(State.S1).permit(Trigger.T1, State.S2);
        stateMachine.configure(State.S2).permit(Trigger.T2, State.S3);

        // Each fire is handled at once because the queue is empty, so T1 leaves S2 current and T2
        // then moves it to S3.
        stateMachine.fire(Trigger.T1);
        stateMachine.fire(Trigger.T2);

        Assert.assertEquals(State.S3, stateMachine.getState());
    }

    @Test
    public void testFire() throws Exception {
        final StateMachine<State, Trigger> stateMachine =
                new StateMachine<State, Trigger>(State.S1);

        stateMachine.configure(State.S1).permit(Trigger.T1, State.S2);

        stateMachine.configure(State.S2)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        // Fires while T1 is still queued, so T2 waits and is handled right after
                        // T1 completes, ending in S3.
                        stateMachine.fire(Trigger.T2);
                    }
                })
                .permit(Trigger.T2, State.S3);

        stateMachine.fire(Trigger.T1);

        Assert.assertEquals(State.S3, stateMachine.getState());
    }

    @Test
    public void testNotPermitted() throws Exception {
        StateMachine<State, Trigger> stateMachine =
                new StateMachine<State, Trigger>(State.S1);

        stateMachine.configure(State.S1);
        // S1 has no transition for T1, so the state stays S1; the test passes as long as no
        // exception is thrown.
        stateMachine.fire(Trigger.T1);
    }

    @Test
    public void testAction() throws Exception {
        // An AtomicInteger serves as a mutable counter that the anonymous actions can reach.
        final AtomicInteger i = new AtomicInteger(0);

        StateMachine<State, Trigger> stateMachine =
                new StateMachine<State, Trigger>(State.S1);

        stateMachine.configure(State.S1).permit(Trigger.T1, State.S2);

        stateMachine.configure(State.S2)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        i.addAndGet(1);
                    }
                })
                .onExit(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        i.addAndGet(1);
                    }
                })
                .permit(Trigger.T2, State.S3);

        stateMachine.configure(State.S3)
                .onEntry(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        i.addAndGet(1);
                    }
                })
                .onExit(new StateMachine.Action() {
                    @Override
                    public void doIt() {
                        i.addAndGet(1);
                    }
                })
                ;

        stateMachine.fire(Trigger.T1);

        // T1 enters S2, whose entry action adds 1; S1 has no exit action set, so the count is 1.
        Assert.assertEquals(1, i.get());

        stateMachine.fire(Trigger.T2);

        // T2 runs S2's exit and S3's entry, so the count is 1 + 1 + 1 = 3; S3's exit does not run
        // because S3 is not left.
        Assert.assertEquals(3, i.get());
    }

}
