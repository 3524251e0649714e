/*
 * Runs a finite-state machine. configure builds a StateConfiguration for each state, holding its
 * transitions and its entry, exit and transition actions, and fire feeds triggers through a queue.
 * handleTrigger looks up the current state's transition for the trigger at the head of the queue,
 * switches state, runs the actions and then recurses for the next queued trigger. A trigger fired
 * from inside an action is queued and handled after the current one, so transitions never
 * interleave.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.fendarel.startfx.forex.club.trading.app.FLog;

/**
 * State machine. Implements classical FSM mechanism with states and triggers transited from
 * state to state and execute actions on these transitions.
 * @param <S> Class-enumeration of states
 * @param <T> Class-enumeration of triggers (signals, events, actions) that cause transitions
 */
public class StateMachine<S, T> {
    private static final String TAG = StateMachine.class.getSimpleName();

    /**
     * Null object used wherever an action is absent or set to null, so the entry, exit, change and
     * final action fields never hold null.
     */
    private static final Action EMPTY_ACTION = new Action() { @Override public void doIt() { } };

    /// State machine configuration
    private Map<S, StateConfiguration<S, T>> mStateConfigurationMap = new HashMap<S, StateConfiguration<S,T>>();

    /// Current state
    private S mCurrentState = null;

    /// State change action (for info)
    private Action mChangeStateAction = EMPTY_ACTION;

    /// Reach final state action (for info)
    private Action mReachFinalStateAction = EMPTY_ACTION;

    /// Information about state
    public static class StateInfo<S, T> {
        private S mState;
        private StateConfiguration<S, T> mStateConfiguration;

        public boolean isFinal() {return mStateConfiguration.mIsFinal;}
        public S getState() { return mState; }

        public StateInfo(S state, StateConfiguration<S, T> stateConfiguration) {
            mState = state;
            mStateConfiguration = stateConfiguration;
        }
    }

    /// Triggers queue
    private Queue<T> mTriggersQueue = new LinkedBlockingQueue<T>();

    /// Just constructor. Act as simple FSM
    public StateMachine() {
        mCurrentState = null;
    }

    /// Constructor with initial state
    public StateMachine(S initialState) {
        mCurrentState = initialState;
    }

    /// Set current state
    public void setState(S state) {
        // Sets the state directly: only the new state's entry action runs, with no exit,
        // transition, change or final-state action.
        mCurrentState = state;

        StateConfiguration<S, T> config = mStateConfigurationMap.get(mCurrentState);
        if (config != null) {
            config.mOnEntryAction.doIt();
        }
    }

    /// Get info about current state (null if the state isn't configured)
    public StateInfo<S, T> getStateInfo() {
        S state = getState();
        StateConfiguration<S, T> stateConfiguration = mStateConfigurationMap.get(getState());
        return stateConfiguration == null ? null : new StateInfo<S, T>(state, stateConfiguration);
    }

    /// Get current state
    public S getState() {
        return mCurrentState;
    }

    /// Create new configuration for specified state
    public StateConfiguration<S, T> configure(S state) {
        // Configuring a state again replaces its whole earlier configuration, transitions
        // included.
        StateConfiguration<S, T> config = new StateConfiguration<S, T>();
        mStateConfigurationMap.put(state, config);
        return config;
    }

    /// Fire event by specified trigger
    public void fire(T trigger) {
        mTriggersQueue.add(trigger);

        // A size of 1 means no trigger was in progress; otherwise the trigger in progress is still
        // at the head, and the recursion in handleTrigger will reach this one. In testFire, T2
        // fired from S2's entry action finds T1 still queued, so it waits until T1 completes.
        if (mTriggersQueue.size() == 1) {
            FLog.v(TAG, "fire: " + trigger + " will be handled now");
            handleTrigger();
        } else {
            FLog.v(TAG, "fire: " + trigger + " will be handled later");
        }
    }

    private void handleTrigger() {
        // Peeked rather than polled, so the trigger stays queued while its actions run and any
        // fire called from them is deferred.
        T trigger = mTriggersQueue.peek();
        if (trigger != null) {
            String initialState = mCurrentState.toString();
            FLog.v(TAG, initialState + " --> " + trigger + " : ?");
            StateConfiguration<S, T> oldStateConfig = mStateConfigurationMap.get(mCurrentState);
            if (oldStateConfig != null) {
                S newState = oldStateConfig.mTransitionMap.get(trigger);
                if (newState != null) {
                    // The state changes before any action runs, so exit, transition and entry
                    // actions all see the new state through getState. The actions then run in this
                    // order: old exit, transition action, new entry, change action, final-state
                    // action.
                    mCurrentState = newState;
                    FLog.v(TAG, initialState + " --permitted--> " + trigger + " : " + mCurrentState);
                    StateConfiguration<S, T> newStateConfig = mStateConfigurationMap.get(mCurrentState);

                    oldStateConfig.mOnExitAction.doIt();

                    // Transition actions are keyed by target state, so two triggers leading to the
                    // same state share one action.
                    Action transitionAction = oldStateConfig.mTransitionActions.get(newState);
                    if (transitionAction != null)
                        transitionAction.doIt();

                    // A target state without a configuration is still entered, just with no entry
                    // action and no final check.
                    if (newStateConfig != null) {
                        newStateConfig.mOnEntryAction.doIt();
                    }

                    mChangeStateAction.doIt();

                    if (newStateConfig != null) {
                        if (newStateConfig.mIsFinal) {
                            mReachFinalStateAction.doIt();
                        }
                    }
                } else {
                    FLog.v(TAG, initialState + " --not permitted--> " + trigger + " : " + mCurrentState);
                }
            } else {
                FLog.v(TAG, initialState + " --no configuration--> " + trigger + " : " + mCurrentState);
            }
            // Removed only after all actions have run; the recursive call then handles the next
            // queued trigger, or stops when the queue is empty.
            mTriggersQueue.remove();
            handleTrigger();
        }
    }


    public abstract static class Action {
        public abstract void doIt();
    }

    public void setStateChangeAction(Action action) {
        if (action != null)
            mChangeStateAction = action;
        else
            mChangeStateAction = EMPTY_ACTION;
    }

    public void setReachFinalStateAction(Action action) {
        if (action != null)
            mReachFinalStateAction = action;
        else
            mReachFinalStateAction = EMPTY_ACTION;
    }


    public static class StateConfiguration <S, T> {

        private boolean mIsFinal = false;
        private Action mOnEntryAction = EMPTY_ACTION;
        private Action mOnExitAction = EMPTY_ACTION;

        private Map<T, S> mTransitionMap = new HashMap<T, S>();
        private Map<S, Action> mTransitionActions = new HashMap<S, Action>();

        public StateConfiguration<S, T> onEntry(Action action) {
            if (action != null)
                mOnEntryAction = action;
            else
                mOnEntryAction = EMPTY_ACTION;
            return this;
        }

        public StateConfiguration<S, T> onExit(Action action) {
            if (action != null)
                mOnExitAction = action;
            else
                mOnExitAction = EMPTY_ACTION;
            return this;
        }

        public StateConfiguration<S, T> permit(T trigger, S state) {
            // Together with the check in setFinal, this means a final state never has transitions:
            // whichever of permit and setFinal(true) is called second throws.
            if (mIsFinal)
                throw new IllegalStateException("final state couldn't have permitted transitions");

            // A trigger has one target; permitting the same trigger again replaces the earlier
            // target.
            mTransitionMap.put(trigger, state);
            return this;
        }

        public StateConfiguration<S, T> permit(T trigger, S state, Action action) {
            if (mIsFinal)
                throw new IllegalStateException("final state couldn't have permitted transitions");

            mTransitionMap.put(trigger, state);
            // Replaces any earlier action for this target state, even one set through another
            // trigger.
            mTransitionActions.put(state, action);
            return this;
        }

        public StateConfiguration<S, T> setFinal(boolean isFinal) {
            // setFinal(false) is always accepted.
            if (isFinal && mTransitionMap.size() > 0)
                throw new IllegalStateException("final state couldn't have permitted transitions");

            mIsFinal = isFinal;
            return this;
        }

    }
}
