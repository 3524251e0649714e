/*
 * Represents one price candle (open, high, low, close, volume) for an instrument, quote field,
 * start time and interval; ORMLite stores it and Android passes it between components as a
 * Parcelable. Both value constructors derive the primary key from name, interval and time, so time
 * must be set when they run. The no-argument constructor leaves every field for ORMLite to fill
 * from the row. updateCandleInfo folds successive quote values into the candle, and writeToParcel
 * and the private Parcel constructor must handle the fields in the same order.
 */
package org.fendarel.startfx.forex.club.trading.model.history;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.math.BigDecimal;
import java.util.Date;

import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;

public final class CandleInfoHs implements Parcelable {

    /**
     * Column names kept as constants so code outside the annotations can refer to the same columns
     * the fields below declare.
     */
    public static final String DATE_COLUMN = "date";
    public static final String INSTRUMENT_NAME_COLUMN = "instrument";
    public static final String TIMEFRAME_COLUMN = "interval";

    /**
     * Primary key built by updateId; ORMLite reads it back from the row, so loaded candles keep
     * the id they were saved with.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(columnName = INSTRUMENT_NAME_COLUMN)
    public String instrumentName;
    /**
     * Stored as the enum ordinal, so reordering InstrumentFieldRT changes the meaning of rows
     * already saved.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    public InstrumentFieldRT instrumentField;
    /**
     * Stored as text with second precision, so milliseconds in time do not survive a round trip
     * through the database, while the id still contains them.
     */
    @DatabaseField(columnName = DATE_COLUMN, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date time;
    @DatabaseField(columnName = TIMEFRAME_COLUMN)
    public String timeInterval;

    @DatabaseField(dataType = DataType.BIG_DECIMAL)
    private BigDecimal close;
    @DatabaseField(dataType = DataType.BIG_DECIMAL)
    private BigDecimal open;
    @DatabaseField(dataType = DataType.BIG_DECIMAL)
    private BigDecimal high;
    @DatabaseField(dataType = DataType.BIG_DECIMAL)
    private BigDecimal low;
    @DatabaseField(dataType = DataType.BIG_DECIMAL)
    private BigDecimal volume;


    /**
     * for ORMLite
     */
    public CandleInfoHs() {
    }

    public CandleInfoHs(String instrumentName, InstrumentFieldRT instrumentField, Date time, String timeInterval,
                        BigDecimal close, BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal volume) {
        this.instrumentName = instrumentName;
        this.instrumentField = instrumentField;
        this.time = time;
        this.timeInterval = timeInterval;

        this.close = close;
        this.open = open;
        this.high = high;
        this.low = low;
        this.volume = volume;

        updateId();
    }


    /**
     * Leaves all prices and volume null; updateCandleInfo later fills open, high, low and close
     * from the first value, but volume stays null.
     */
    public CandleInfoHs(String instrumentName, InstrumentFieldRT instrumentField, Date time, String timeInterval) {
        this.instrumentName = instrumentName;
        this.instrumentField = instrumentField;
        this.time = time;
        this.timeInterval = timeInterval;

        updateId();
    }

    /**
     * The key is a plain concatenation: name "EURUSD", interval "M1" and time 1000 ms give
     * "EURUSDM11000"; instrumentField is not part of it. Throws NullPointerException if time is
     * null.
     */
    private void updateId() {
        id = this.instrumentName
                + this.timeInterval
                + this.time.getTime();
    }

    public BigDecimal getClose() {
        return close;
    }

    public void setClose(BigDecimal close) {
        this.close = close;
    }

    public BigDecimal getOpen() {
        return open;
    }

    public void setOpen(BigDecimal open) {
        this.open = open;
    }

    public BigDecimal getHigh() {
        return high;
    }

    public void setHigh(BigDecimal high) {
        this.high = high;
    }

    public BigDecimal getLow() {
        return low;
    }

    public void setLow(BigDecimal low) {
        this.low = low;
    }

    public BigDecimal getVolume() {
        return volume;
    }

    public void setVolume(BigDecimal volume) {
        this.volume = volume;
    }

    /**
     * Treats newValue as the latest quote: close always becomes it, a null open, high or low
     * starts at it, and high or low widen when it falls outside the range. Example: on an empty
     * candle 1.10 sets all four; 1.12 then makes close and high 1.12; 1.08 makes close and low
     * 1.08 while open stays 1.10. Comparisons go through doubleValue, and it returns this for
     * chaining.
     */
    public CandleInfoHs updateCandleInfo(BigDecimal newValue) {
        close = newValue;
        if (open == null) open = newValue;
        if (high == null) high = newValue;
        if (low == null) low = newValue;

        if (high.doubleValue() < newValue.doubleValue()) high = newValue;
        else if (low.doubleValue() > newValue.doubleValue()) low = newValue;

        return this;
    }

    @Override
    public String toString() {
        // toPlainString avoids exponent notation; every price and the volume must be non-null when
        // this runs.
        return String.format("'%s | %s | %s | %s | %s | %s | %s | %s| %s'",
                instrumentName, instrumentField, time, timeInterval,
                close.toPlainString(), open.toPlainString(), high.toPlainString(), low.toPlainString(),
                volume.toPlainString());
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order of writes here is the order the Parcel constructor reads; the enum travels by
        // name, so it survives reordering but not renaming, and the Date and BigDecimal values go
        // through Java serialization.
        parcel.writeString(id);
        parcel.writeString(instrumentName);
        parcel.writeString(instrumentField.name());
        parcel.writeSerializable(time);
        parcel.writeString(timeInterval);
        parcel.writeSerializable(close);
        parcel.writeSerializable(open);
        parcel.writeSerializable(high);
        parcel.writeSerializable(low);
        parcel.writeSerializable(volume);
    }

    /**
     * Android uses this to rebuild instances from a Parcel, delegating to the private constructor
     * below.
     */
    public static final Creator<CandleInfoHs> CREATOR = new Creator<CandleInfoHs>() {
        @Override
        public CandleInfoHs createFromParcel(Parcel parcel) {
            return new CandleInfoHs(parcel);
        }

        @Override
        public CandleInfoHs[] newArray(int size) {
            return new CandleInfoHs[size];
        }
    };

    private CandleInfoHs(Parcel parcel) {
        id = parcel.readString();
        instrumentName = parcel.readString();
        instrumentField = InstrumentFieldRT.valueOf(parcel.readString());
        time = (Date) parcel.readSerializable();
        timeInterval = parcel.readString();
        close = (BigDecimal) parcel.readSerializable();
        open = (BigDecimal) parcel.readSerializable();
        high = (BigDecimal) parcel.readSerializable();
        low = (BigDecimal) parcel.readSerializable();
        volume = (BigDecimal) parcel.readSerializable();
    }
}
