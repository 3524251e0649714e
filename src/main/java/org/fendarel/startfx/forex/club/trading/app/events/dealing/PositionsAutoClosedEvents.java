/*
 * Messages about positions closed automatically. Out.PositionsAutoClosed carries the closed
 * positions, a reason and an online-change flag, and In.ConfirmPositionsAutoClosed wraps that same
 * object to acknowledge it. The Out constructor checks each position's status before it stores any
 * field, so no instance can hold a position with an unsupported status at construction time.
 */
package org.fendarel.startfx.forex.club.trading.app.events.dealing;

import java.util.Collection;

import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;

public class PositionsAutoClosedEvents {

    public static class In {

        private In() {
        }

        public static class ConfirmPositionsAutoClosed {
            public final Out.PositionsAutoClosed positionsAutoClosed;

            /**
             * Holds the very Out object being acknowledged; its toString nests that object's text,
             * positions included.
             */
            public ConfirmPositionsAutoClosed(Out.PositionsAutoClosed positionsAutoClosed) {
                this.positionsAutoClosed = positionsAutoClosed;
            }

            @Override
            public String toString() {
                return "ConfirmPositionsAutoClosed{" +
                        "positionsAutoClosed=" + positionsAutoClosed +
                        '}';
            }
        }
    }

    public static class Out {

        private Out() {
        }

        public static class PositionsAutoClosed {
            public final boolean isOnlineChange;
            public final ReasonOfClosing reason;
            /**
             * The collection is kept by reference, not copied, and its statuses are checked only
             * once, in the constructor.
             */
            public final Collection<PositionDL> positionsDL;

            public PositionsAutoClosed(Collection<PositionDL> positionsDL, boolean isOnlineChange, ReasonOfClosing reasonOfClosing) {
                // The check runs first. An empty collection passes, a null collection throws
                // NullPointerException from the loop, and a bad status leaves no object behind.
                assertPositions(positionsDL);
                this.isOnlineChange = isOnlineChange;
                this.reason = reasonOfClosing;
                this.positionsDL = positionsDL;
            }

            @Override
            public String toString() {
                return "PositionsAutoClosed{" +
                        "isOnlineChange=" + isOnlineChange +
                        ", reason=" + reason +
                        ", positionsDL=" + positionsDL +
                        '}';
            }

            /**
             * Accepts only CLOSED_BY_STOP_LOSS, CLOSED_BY_TAKE_PROFIT and CLOSED_BY_STOP_OUT. Any
             * other status, null included, throws IllegalArgumentException; for null the message
             * reads "PositionsAutoClosed event doesn't support position with status null". The
             * first bad position stops the scan.
             */
            private void assertPositions(Collection<PositionDL> positionsDL) {
                for (PositionDL positionDL : positionsDL) {
                    if (!(positionDL.status == PositionDL.PositionStatus.CLOSED_BY_STOP_LOSS
                            || positionDL.status == PositionDL.PositionStatus.CLOSED_BY_TAKE_PROFIT
                            || positionDL.status == PositionDL.PositionStatus.CLOSED_BY_STOP_OUT)) {
                        throw new IllegalArgumentException(getClass().getSimpleName() + " event doesn't support position with status " + positionDL.status);
                    }
                }
            }
        }
    }

    /**
     * There are two reasons while the status check admits three statuses. Nothing ties a reason to
     * the statuses, so CLOSED_BY_LIMITATION together with a stop-out position is accepted.
     */
    public enum ReasonOfClosing {
        CLOSED_BY_LIMITATION,
        CLOSED_BY_STOP_OUT
    }

}
