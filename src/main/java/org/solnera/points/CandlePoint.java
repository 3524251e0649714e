/*
 * A price candle with open, high, low and close values, a timestamp and an interval label. It can
 * be written into an Android Parcel and rebuilt through CREATOR, and the read order mirrors the
 * write order.
 */
package org.solnera.points;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CandlePoint
    extends StockPoint
    implements Parcelable, TimePoint {

  public final Date time;
  private final String timeInterval;

  /**
   * Android looks up this static CREATOR field by name when it rebuilds CandlePoint objects from a
   * Parcel.
   */
  public static final Parcelable.Creator<CandlePoint> CREATOR = new Parcelable.Creator<CandlePoint>() {
    @Override
    public CandlePoint createFromParcel(Parcel in) {
      return new CandlePoint(in);
    }

    @Override
    public CandlePoint[] newArray(int size) {
      return new CandlePoint[size];
    }
  };


  public CandlePoint(double open, double high, double low, double close, Date time, String timeInterval) {
    super(open, high, low, close);
    this.time = time;
    this.timeInterval = timeInterval;
  }

  /**
   * Java evaluates the four super() arguments left to right, so they read open, high, low and
   * close in the order writeToParcel wrote them. The time and interval then follow. Changing
   * either order would scramble the fields.
   */
  public CandlePoint(Parcel in) {
    super(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    time = (Date) in.readSerializable();
    timeInterval = in.readString();
  }

  @Override
  public int describeContents() {
    // Zero signals that the parcel carries no special objects such as file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeDouble(getOpen());
    parcel.writeDouble(getHigh());
    parcel.writeDouble(getLow());
    parcel.writeDouble(getClose());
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
