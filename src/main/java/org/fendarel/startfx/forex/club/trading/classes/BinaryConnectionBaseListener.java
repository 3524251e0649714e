/*
 * Every callback is a no-op. The runner uses this when no listener is set, and subclasses override
 * only the callbacks they need.
 */
package org.fendarel.startfx.forex.club.trading.classes;

public class BinaryConnectionBaseListener implements BinaryConnectionListener {

    @Override
    public void onSent(final BinaryData binaryData) {
    }

    @Override
    public void onReceived(final BinaryData binaryData) {
    }

    @Override
    public void onConnectionError(final Exception exception) {
    }

    @Override
    public void onConnectionOpened(final String endPointAddress) {
    }

    @Override
    public void onConnectionClosed() {
    }
}
