/*
 * Messages for fetching Locations. The request carries no data, so its type alone is the message;
 * the error reply is empty, and the response wraps the Locations with an IsFresh flag.
 */
package org.fendarel.startfx.forex.club.trading.app.events.webApi;

import org.fendarel.startfx.forex.club.trading.model.Locations;

public class LocationsEvent {

  private LocationsEvent() {
  }

  public static class In {
    private In() { }

    public static class LocationsRequest {
    }
  }

  public static class Out {
    private Out() { }

    public static class Error {
    }

    public static class LocationsResponse {
      public final Locations Locations;
      public final boolean IsFresh;

      public LocationsResponse(Locations content, boolean isFresh) {
        this.Locations = content;
        this.IsFresh = isFresh;
      }
    }

  }

}
