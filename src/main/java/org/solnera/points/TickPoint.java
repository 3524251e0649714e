/*
 * A single-value point with a timestamp and an interval label. It is parcelled as value, time and
 * interval, and CREATOR reads them back in that same order.
 */
package org.solnera.points;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TickPoint
    extends LinePoint
    implements Parcelable, TimePoint {
  private final Date time;
  private final String timeInterval;

  /**
   * Android finds this static field by name to rebuild TickPoint objects and arrays from a Parcel.
   */
  public static final Parcelable.Creator<TickPoint> CREATOR = new Parcelable.Creator<TickPoint>() {
    @Override
    public TickPoint createFromParcel(Parcel in) {
      return new TickPoint(in);
    }

    @Override
    public TickPoint[] newArray(int size) {
      return new TickPoint[size];
    }
  };

  public TickPoint(double value, Date time, String timeInterval) {
    super(value);
    this.time = time;
    this.timeInterval = timeInterval;
  }

  /**
   * The read order must match writeToParcel exactly: value first, then the serialized Date, then
   * the interval string.
   */
  public TickPoint(Parcel in) {
    super(in.readDouble());
    time = (Date) in.readSerializable();
    timeInterval = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeDouble(getValue());
    parcel.writeSerializable(time);
    parcel.writeString(timeInterval);
  }

  @Override
  public Date getTime() {
    return time;
  }

  @Override
  public String getTimeInterval() {
    return timeInterval;
  }
}
