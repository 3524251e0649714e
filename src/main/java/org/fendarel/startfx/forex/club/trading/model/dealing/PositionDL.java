/*
 * Models one trading position, open or closed, with its instrument, size, direction, entry price,
 * stop-loss and take-profit settings, and closing results. Equality treats open positions on the
 * same instrument as one position and tells closed ones apart by closedId. hashCode uses only the
 * instrument, so it stays consistent with both cases. The nested comparators sort by close date or
 * by last-change date with undated positions last, and copyOf makes a shallow field copy.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

public class PositionDL implements Serializable{

    public enum PositionType {
        SHORT, LONG
    }

    public enum PositionStatus {
        OPEN,
        CLOSED_BY_STOP_LOSS,
        CLOSED_BY_TAKE_PROFIT,
        CLOSED_BY_STOP_OUT, CLOSED_BY_USER
    }

    public InstrumentDL instrumentDL;
    public long lot;
    public PositionType type;
    public BigDecimal price;
    public boolean hasTakeProfit;
    public BigDecimal takeProfitVolume;
    public boolean hasStopLoss;
    public BigDecimal stopLossVolume;
    public PositionStatus status;
    public BigDecimal returnCommission;
    public int closedId;
    public BigDecimal closedRate;
    public BigDecimal closedPL;
    public Date closedDate;
    public BigDecimal fixedPL;
    public Date dateLastChange;
    public BigDecimal summaryCommission;
    public BigDecimal summarySwapCommission;

    /**
     * Both comparators put a position with no date after every dated one, so mixed lists sort in
     * a consistent order.
     */
    public static class Comparators{
        private Comparators(){}

        public static class DateClosedASC implements Comparator<PositionDL> {

            @Override
            public int compare(PositionDL lhs, PositionDL rhs) {
                if(lhs.closedDate == null || rhs.closedDate == null){
                    // Example: a null lhs against a dated rhs gives 1 - 0 = 1, so lhs sorts later;
                    // two nulls give 0.
                    return (lhs.closedDate == null ? 1 : 0) - (rhs.closedDate == null ? 1 : 0);
                }else{
                    // Taking the signum of the millisecond difference and casting it to int yields
                    // -1, 0 or 1, where casting the long difference directly to int could truncate
                    // it.
                    return (int)Math.signum(lhs.closedDate.getTime() - rhs.closedDate.getTime());
                }
            }
        }

        public static class DateLastChangeASC implements Comparator<PositionDL> {
            @Override
            public int compare(PositionDL lhs, PositionDL rhs) {
                if(lhs.dateLastChange == null || rhs.dateLastChange == null){
                    // Uses the same null ordering and sign logic as DateClosedASC, applied to
                    // dateLastChange.
                    return (lhs.dateLastChange == null ? 1 : 0) - (rhs.dateLastChange == null ? 1 : 0);
                }else{
                    return (int)Math.signum(lhs.dateLastChange.getTime() - rhs.dateLastChange.getTime());
                }
            }
        }

    }

    /**
     * Returns null for null input. Only references are copied, so the copy shares its InstrumentDL
     * and Date objects with the source; the BigDecimal values cannot change, so sharing them has
     * no visible effect.
     */
    public static PositionDL copyOf(PositionDL positionDL) {
        if (positionDL == null) return null;
        PositionDL copy = new PositionDL();

        copy.instrumentDL = positionDL.instrumentDL;
        copy.lot = positionDL.lot;
        copy.type = positionDL.type;
        copy.price = positionDL.price;
        copy.hasTakeProfit = positionDL.hasTakeProfit;
        copy.takeProfitVolume = positionDL.takeProfitVolume;
        copy.hasStopLoss = positionDL.hasStopLoss;
        copy.stopLossVolume = positionDL.stopLossVolume;
        copy.status = positionDL.status;
        copy.returnCommission = positionDL.returnCommission;
        copy.closedId = positionDL.closedId;
        copy.closedRate = positionDL.closedRate;
        copy.closedPL = positionDL.closedPL;
        copy.closedDate = positionDL.closedDate;
        copy.fixedPL = positionDL.fixedPL;
        copy.dateLastChange = positionDL.dateLastChange;
        copy.summaryCommission = positionDL.summaryCommission;
        copy.summarySwapCommission = positionDL.summarySwapCommission;

        return copy;
    }

    /**
     * Needs status and instrumentDL to be non-null on this object. Positions with different
     * statuses never match. Example: two closed positions on one instrument with closedId 7 and 8
     * differ, while two open ones on it are equal whatever their lots.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof PositionDL){
            PositionDL other = (PositionDL) o;
            if (status.equals(other.status)) {
                if (status == PositionStatus.OPEN) {
                    equals = instrumentDL.equals(other.instrumentDL);
                } else {
                    equals = instrumentDL.equals(other.instrumentDL) && closedId == other.closedId;
                }
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Uses only the instrument, which equals compares in every case, so equal positions share
        // a hash.
        return instrumentDL.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PositionDL{");
        sb.append("instrumentDL=").append(instrumentDL);
        sb.append(", lot=").append(lot);
        sb.append(", type=").append(type);
        sb.append(", price=").append(price);
        sb.append(", hasTakeProfit=").append(hasTakeProfit);
        sb.append(", takeProfitVolume=").append(takeProfitVolume);
        sb.append(", hasStopLoss=").append(hasStopLoss);
        sb.append(", stopLossVolume=").append(stopLossVolume);
        sb.append(", status=").append(status);
        sb.append(", returnCommission=").append(returnCommission);
        sb.append(", closedId=").append(closedId);
        sb.append(", closedRate=").append(closedRate);
        sb.append(", closedPL=").append(closedPL);
        sb.append(", closedDate=").append(closedDate);
        sb.append(", fixedPL=").append(fixedPL);
        sb.append(", dateLastChange=").append(dateLastChange);
        sb.append(", summaryCommission=").append(summaryCommission);
        sb.append(", summarySwapCommission=").append(summarySwapCommission);
        sb.append('}');
        return sb.toString();
    }

    public boolean isOpen(){
        return status == PositionStatus.OPEN;
    }

    /**
     * LONG gives 1, while SHORT and a null type give -1.
     */
    public int directionSign(){
        return type==PositionType.LONG? 1: -1;
    }
}
