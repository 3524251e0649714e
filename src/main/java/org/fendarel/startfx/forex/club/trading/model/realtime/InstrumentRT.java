/*
 * Describes one tradable instrument: its name, supported quote fields, type, description and
 * precision, all assigned once in the constructor. Identity is the name alone, compared without
 * case, so sets and maps treat "eurusd" and "EURUSD" as the same instrument. findInstrumentByName
 * applies the same case-insensitive rule to search a collection.
 */
package org.fendarel.startfx.forex.club.trading.model.realtime;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public final class InstrumentRT implements Serializable {

    public final String name;
    public final List<InstrumentFieldRT> instrumentFields;
    public final InstrumentTypeRT type;
    public final String description;
    public final int precision;

    public InstrumentRT(String name, List<InstrumentFieldRT> instrumentFields, InstrumentTypeRT type, String description, int precision) {
        this.name = name;
        this.instrumentFields = instrumentFields;
        this.type = type;
        this.description = description;
        this.precision = precision;
    }

    /**
     * Compares only the name, ignoring case, as hashCode does.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof InstrumentRT) {
            InstrumentRT other = (InstrumentRT) o;
            result = this.name.equalsIgnoreCase(other.name);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Upper-casing with Locale.ROOT keeps the hash independent of the device language, so
        // names that differ only in case hash alike.
        return this.name.toUpperCase(java.util.Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return "InstrumentRT{" +
                "name='" + name + '\'' +
                ", instrumentFields=" + instrumentFields +
                ", type=" + type +
                ", description='" + description + '\'' +
                ", precision=" + precision +
                '}';
    }

    /**
     * Linear scan that returns the first instrument whose name matches ignoring case, or null if
     * none matches or the collection is empty; instrumentName must not be null.
     */
    public static InstrumentRT findInstrumentByName(Collection<InstrumentRT> instruments, String instrumentName) {
        InstrumentRT result = null;
        for (InstrumentRT instrument : instruments) {
            if (instrumentName.equalsIgnoreCase(instrument.name)) {
                result = instrument;
                break;
            }
        }
        return result;
    }
}
