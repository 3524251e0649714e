package org.fendarel.startfx.forex.club.trading.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentRT;
import org.junit.Assert;
import org.junit.Test;

public class ModelIdentityAndOrderTest {

    /** Names equal ignoring case are found in a hash set, as equals says they are the same. */
    @Test
    public void instrumentsDifferingInCaseAreOneKey() {
        HashSet<InstrumentDL> dealing = new HashSet<InstrumentDL>();
        // A hash set lookup also needs equal hashCodes, so this checks that hashCode ignores case
        // as equals does.
        dealing.add(InstrumentDL.makeForEqualsSearchOnly("EURUSD"));
        Assert.assertTrue(dealing.contains(InstrumentDL.makeForEqualsSearchOnly("eurusd")));

        HashSet<InstrumentRT> realtime = new HashSet<InstrumentRT>();
        // Both objects are built with the same other arguments, so only the name's case differs.
        realtime.add(new InstrumentRT("EURUSD", null, null, "", 4));
        Assert.assertTrue(realtime.contains(new InstrumentRT("eurusd", null, null, "", 4)));
    }

    /** A mixed list sorts by date with the undated position last, by either comparator. */
    @Test
    public void undatedPositionsSortLast() {
        List<PositionDL> byClosed = positions();
        Collections.sort(byClosed, new PositionDL.Comparators.DateClosedASC());
        Assert.assertEquals(Arrays.asList(1000L, 2000L, null), dates(byClosed, true));

        List<PositionDL> byChange = positions();
        Collections.sort(byChange, new PositionDL.Comparators.DateLastChangeASC());
        Assert.assertEquals(Arrays.asList(1000L, 2000L, null), dates(byChange, false));
    }

    private static List<PositionDL> positions() {
        List<PositionDL> list = new ArrayList<PositionDL>();
        // The order 2000, null, 1000 is neither sorted nor null-last, so the sort must move both
        // ends.
        for (Long time : new Long[]{2000L, null, 1000L}) {
            PositionDL p = new PositionDL();
            p.closedDate = time == null ? null : new Date(time);
            // Both fields get the same date, so one list serves both comparators.
            p.dateLastChange = p.closedDate;
            list.add(p);
        }
        return list;
    }

    private static List<Long> dates(List<PositionDL> list, boolean closed) {
        List<Long> result = new ArrayList<Long>();
        for (PositionDL p : list) {
            Date d = closed ? p.closedDate : p.dateLastChange;
            result.add(d == null ? null : d.getTime());
        }
        return result;
    }
}
