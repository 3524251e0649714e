package org.fendarel.startfx.forex.club.trading.classes;

/**
 * Empty implementation of TelnetConnectionListener
 * Needed to do not implement all methods in subclasses manually
 */
public class TelnetConnectionBaseListener implements TelnetConnectionListener {

    /**
     * All callbacks are no-ops, so subclasses override only what they need.
     */
    @Override
    public void onSentLine(String line) {
    }

    @Override
    public void onReceivedLine(String line) {
    }

    @Override
    public void onConnectionError(Exception ex) {
    }

    @Override
    public void onConnectionOpened(String to) {
    }

    @Override
    public void onConnectionClosed() {
    }

}
