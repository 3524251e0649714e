package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing;

import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;

/**
 * Callback for dealing packets; returning true unregisters the listener.
 */
public interface DealingResponseListener {

    /**
     * Response for the packet has been received.
     * @param packet    Actually packet, instance of {@link BasePacket} class.
     * @return  Whether listener is not needed more, so it may be removed from listeners set.
     */
    boolean onResponse(BasePacket packet);
}
