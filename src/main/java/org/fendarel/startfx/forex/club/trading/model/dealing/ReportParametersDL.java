/*
 * Selects a report's grouping type and period, with startDate and endDate as Calendar bounds.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

import java.util.Calendar;

public class ReportParametersDL {

    public enum ReportType {
        BY_TIME, BY_TIME_AND_TYPE
    }

    public enum ReportPeriod {
        DAY, DAY_AND_YESTERDAY, WEEK, MONTH, PERIOD
    }

    public ReportType reportType;
    public ReportPeriod reportPeriod;

    public Calendar startDate;
    public Calendar endDate;
}
