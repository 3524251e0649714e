/*
 * Immutable message carrying one int screen orientation, stored exactly as the constructor
 * receives it.
 */
package org.fendarel.startfx.forex.club.trading.app.events.other;

public class ChangeScreenOrientationEvent {

    public final int screenOrientation;

    public ChangeScreenOrientationEvent(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }
}
