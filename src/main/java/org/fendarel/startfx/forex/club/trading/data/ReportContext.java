/*
 * Holds the current report parameters in one process-wide instance shared through getInstance.
 */
package org.fendarel.startfx.forex.club.trading.data;

import org.fendarel.startfx.forex.club.trading.model.dealing.ReportParametersDL;

public class ReportContext {

    private static ReportContext REPORT_CONTEXT = new ReportContext();

    private ReportParametersDL mReportParameters;

    static {
        REPORT_CONTEXT.reset();
    }

    public static ReportContext getInstance(){
        return REPORT_CONTEXT;
    }

    public ReportParametersDL getReportParameters() {
        return mReportParameters;
    }

    public void setReportParameters(ReportParametersDL reportParameters) {
        this.mReportParameters = reportParameters;
    }

    public void reset(){
        mReportParameters = null;
    }
}
