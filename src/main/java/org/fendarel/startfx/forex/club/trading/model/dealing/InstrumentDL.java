/*
 * Describes one tradable instrument: its names, price precision, lot limits and steps, commission
 * and leverage intervals. Identity is the name alone, compared ignoring case, so
 * makeForEqualsSearchOnly can build a name-only probe for collection lookups. The static finders
 * scan a collection linearly by name or by numeric id. getOneTickValue turns the decimal-digit
 * count into the smallest price step.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.data.LeverageInterval;

public final class InstrumentDL implements Serializable {

    public String name = "";

    public int instrId = -1;

    public int numberOfDecimalDigits = 4;

    public String baseVal = "";

    public String quoteVal = "";

    public String crossQuote = "";

    public boolean isReverse = false;

    public String alias = "";

    public String units = "";

    public long minLot = 1;

    public long maxLot = 1;

    public long maxLotDeal = 1;

    public long stepLot = 1;

    public BigDecimal commission = BigDecimal.valueOf(-1);

    public double minLimitPL = 1;

    public boolean useLeverage = false;

    public List<LeverageInterval> leverages = new ArrayList<LeverageInterval>();

    /**
     * Because equals and hashCode read only name, this bare object matches a full instrument of
     * that name in contains, indexOf or a hash-set lookup; its other fields hold only their
     * defaults.
     */
    public static InstrumentDL makeForEqualsSearchOnly(String name) {
        InstrumentDL instr = new InstrumentDL();
        instr.name = name;

        return instr;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof InstrumentDL) {
            InstrumentDL other = (InstrumentDL) o;
            equals = name.equalsIgnoreCase(other.name);
        }
        return equals;
    }

    /**
     * Hashes the upper-cased name, as equals ignores case.
     */
    @Override
    public int hashCode() {
        return name.toUpperCase(java.util.Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("InstrumentDL{");
        sb.append("name='").append(name).append('\'');
        sb.append(", instrId=").append(instrId);
        sb.append(", numberOfDecimalDigits=").append(numberOfDecimalDigits);
        sb.append(", baseVal='").append(baseVal).append('\'');
        sb.append(", quoteVal='").append(quoteVal).append('\'');
        sb.append(", crossQuote='").append(crossQuote).append('\'');
        sb.append(", isReverse=").append(isReverse);
        sb.append(", alias='").append(alias).append('\'');
        sb.append(", units='").append(units).append('\'');
        sb.append(", minLot=").append(minLot);
        sb.append(", maxLot=").append(maxLot);
        sb.append(", maxLotDeal=").append(maxLotDeal);
        sb.append(", stepLot=").append(stepLot);
        sb.append(", commission=").append(commission);
        sb.append(", minLimitPL=").append(minLimitPL);
        sb.append(", useLeverage=").append(useLeverage);
        sb.append(", leverages=").append(leverages);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Example: numberOfDecimalDigits 4 gives 10^-4 = 0.0001 and 2 gives 0.01; being a double, the
     * result is the nearest binary value, not an exact decimal.
     */
    public double getOneTickValue() {
        return Math.pow(10, -numberOfDecimalDigits);
    }

    /**
     * Returns the first instrument whose name matches ignoring case, or null; name must be
     * non-null because equalsIgnoreCase is called on it.
     */
    public static InstrumentDL findInstrumentByName(Collection<InstrumentDL> instrumentDLs, String name) {
        Iterator<InstrumentDL> i = instrumentDLs.iterator();
        while (i.hasNext()) {
            InstrumentDL instr = i.next();
            if (name.equalsIgnoreCase(instr.name)) {
                return instr;
            }
        }
        return null;
    }

    /**
     * Returns the first instrument with an equal instrId, or null; an argument of -1, the field
     * default, matches any instrument whose id was never set.
     */
    public static InstrumentDL findInstrumentById(Collection<InstrumentDL> instrumentDLs, int instrId) {
        Iterator<InstrumentDL> i = instrumentDLs.iterator();
        while (i.hasNext()) {
            InstrumentDL instr = i.next();
            if (instrId == instr.instrId) {
                return instr;
            }
        }
        return null;
    }
}
