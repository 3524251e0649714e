/*
 * Immutable value pairing a numeric range, from start to end, with the margin and leverage that
 * apply to it. It is Serializable so it can travel through Java serialization, and toString prints
 * all four fields.
 */
package org.fendarel.startfx.forex.club.trading.data;

import java.io.Serializable;

public class LeverageInterval implements Serializable {

    public final double start;
    public final double end;
    public final int margin;
    public final int leverage;


    public LeverageInterval(double start, double end, int margin, int leverage) {
        this.start = start;
        this.end = end;
        this.margin = margin;
        this.leverage = leverage;
    }

    @Override
    public String toString() {
        return "LeverageInterval{" +
                "start=" + start +
                ", end=" + end +
                ", margin=" + margin +
                ", leverage=" + leverage +
                '}';
    }
}
