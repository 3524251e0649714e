/*
 * Messages for payment settings: an empty request type, an empty error type, and a response
 * holding the ReplenishmentRestrictions content; the request and the error carry meaning by type
 * alone.
 */
package org.fendarel.startfx.forex.club.trading.app.events.webApi;

import org.fendarel.startfx.forex.club.trading.model.ReplenishmentRestrictions;

public class PaymentSettingsEvent {
  public static class In {
    private In() {
    }

    public static class RequestSettings {
    }
  }

  public static class Out {
    private Out() {
    }

    public static class Error {
    }

    public static class SettingsResponse {
      public final ReplenishmentRestrictions Content;

      public SettingsResponse(ReplenishmentRestrictions content) {
        Content = content;
      }
    }

  }

}
