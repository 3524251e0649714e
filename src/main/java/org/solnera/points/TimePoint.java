/*
 * Gives a point's timestamp and interval label; CandlePoint and TickPoint implement it.
 */
package org.solnera.points;

import java.util.Date;

public interface TimePoint {
  Date getTime();
  String getTimeInterval();
}
