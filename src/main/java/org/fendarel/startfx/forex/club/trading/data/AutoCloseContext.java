/*
 * Remembers which auto-closed position events have already been shown, using one shared instance
 * that wraps a synchronized hash set. Callers mark events and read the set back. Duplicate events
 * collapse according to the event type's equals and hashCode.
 */
package org.fendarel.startfx.forex.club.trading.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.fendarel.startfx.forex.club.trading.app.events.dealing.PositionsAutoClosedEvents;

public class AutoCloseContext {

    private static AutoCloseContext AUTOCLOSE_CONTEXT = new AutoCloseContext();

    static {
        AUTOCLOSE_CONTEXT.reset();
    }

    public static AutoCloseContext getInstance() {
        return AUTOCLOSE_CONTEXT;
    }

    private Collection<PositionsAutoClosedEvents.Out.PositionsAutoClosed> mShownPositions;

    /**
     * The constructor is public, so separate instances with their own sets can exist beside the
     * shared one.
     */
    public AutoCloseContext() {
        mShownPositions = Collections.synchronizedSet(new HashSet<PositionsAutoClosedEvents.Out.PositionsAutoClosed>());
    }

    public void markAsShown(PositionsAutoClosedEvents.Out.PositionsAutoClosed closedPosition) {
        mShownPositions.add(closedPosition);
    }

    /**
     * Returns the live synchronized set; iterating over it requires synchronizing on the set
     * itself.
     */
    public Collection<PositionsAutoClosedEvents.Out.PositionsAutoClosed> getShown() {
        return mShownPositions;
    }

    public void reset() {
        mShownPositions.clear();
    }
}
