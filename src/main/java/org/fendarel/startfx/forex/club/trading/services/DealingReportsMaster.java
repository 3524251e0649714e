/*
 * Requests an account report in HTML over the real connection and lets the caller cancel it.
 * `request` builds an `XmlReportRequest` from the user's parameters, the locale's number
 * separators and the device's date-time pattern. It stores a new process id and sends the request
 * wrapped in `NtTerminalXML`. The inner listener posts a reject or the report HTML on the bus, but
 * only for packets carrying that id. `cancel` sets `isCanceled`, sends a cancel request for the
 * user and passes the last id to `removePacketParts`. The listener reads both the flag and the id.
 */
package org.fendarel.startfx.forex.club.trading.services;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ReportsEvents;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.ReportParametersDL;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.ProcessIdGenerator;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtTerminalXML;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelRequest;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReportReply;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlReportRequest;
import org.fendarel.startfx.forex.club.trading.utils.LocaleFormatUtils;

public class DealingReportsMaster {

    /**
     * Once set, the next incoming packet is not posted and unregisters the listener.
     */
    private boolean isCanceled = false;
    /**
     * The pattern `yyyy-MM-dd` with `Locale.US` gives a zero-padded four-digit year and two-digit
     * month and day in ASCII digits, whatever the device locale is.
     */
    private SimpleDateFormat mFormat;
    private DealingConnection mRealConnection;
    private DealingResponseListener mDealingResponseListener = new DealingResponseListener();
    // -1 until the first request: no reply carries it, while a reject of a request without an id
    // carries 0.
    private int lastPacketProcessId = -1;


    public DealingReportsMaster(DealingConnection realConnection) {
        mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mRealConnection = realConnection;
        // The listener is registered here and again on each `request` call.
        setupListener();
    }

    public void request(ReportParametersDL reportParametersDL) {
        setupListener();
        final char decSeparator = LocaleFormatUtils.getNumberDecimalPartSeparator();
        final char groupSeparator = LocaleFormatUtils.getNumberGroupSeparator();
        // Unlike the start and end dates, this pattern comes from the device's default locale,
        // with a short date and a medium time. It is sent as the report's date-time format.
        final SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        XmlReportRequest xmlReportRequest = new XmlReportRequest();
        xmlReportRequest.startDateRequest = mFormat.format(reportParametersDL.startDate.getTime());
        xmlReportRequest.endDateRequest = mFormat.format(reportParametersDL.endDate.getTime());
        xmlReportRequest.reportType = getReportType(reportParametersDL.reportType);
        xmlReportRequest.reportPeriod = getReportPeriod(reportParametersDL.reportPeriod);
        xmlReportRequest.decimalPoint = decSeparator;
        xmlReportRequest.groupSeparator = groupSeparator;
        xmlReportRequest.OS = "4";
        xmlReportRequest.showLogin = 1;
        xmlReportRequest.dateTimeFormat = format.toLocalizedPattern();
        xmlReportRequest.viewTypeReport = XmlReportRequest.VIEW_REPORT_TYPE_DISPLAY;
        xmlReportRequest.timeStamp = "";
        // The flag is cleared before the new id is stored, so a cancel of an earlier request does
        // not swallow the reply to this one.
        isCanceled = false;
        lastPacketProcessId = ProcessIdGenerator.getProcessId();
        NtTerminalXML packet = new NtTerminalXML(lastPacketProcessId, NtTerminalXML.CodeTypeBitOptions.set(0, 2), xmlReportRequest);
        mRealConnection.sendRequest(packet);
    }

    public void cancel() {
        isCanceled = true;
        // The cancel request carries the user's id rather than the process id. Only the call on
        // the next line uses the id of the last request.
        mRealConnection.sendRequest(new NtCancelRequest(DataContext.getInstance().getUserInfo().userId));
        mRealConnection.removePacketParts(lastPacketProcessId);
    }

    private void setupListener() {
        mRealConnection.addResponseListener(mDealingResponseListener);
    }

    /**
     * Maps the report type to its protocol constant. Any value other than `BY_TIME_AND_TYPE`
     * yields the by-time report. A null type throws `NullPointerException` at the switch.
     */
    private int getReportType(ReportParametersDL.ReportType type) {
        int res;
        switch (type) {
            case BY_TIME: {
                res = XmlReportRequest.REPORT_TYPE_BY_TIME;
                break;
            }
            case BY_TIME_AND_TYPE: {
                res = XmlReportRequest.REPORT_TYPE_BY_TIME_AND_TYPE;
                break;
            }
            default: {
                res = XmlReportRequest.REPORT_TYPE_BY_TIME;
            }
        }
        return res;
    }

    /**
     * `DAY` maps to today. Any unlisted period falls back to today-and-yesterday. A null period
     * throws `NullPointerException` at the switch.
     */
    private int getReportPeriod(ReportParametersDL.ReportPeriod period) {
        int res;
        switch (period) {
            case DAY: {
                res = XmlReportRequest.REPORT_PERIOD_TODAY;
                break;
            }
            case DAY_AND_YESTERDAY: {
                res = XmlReportRequest.REPORT_PERIOD_TODAY_AND_YESTERDAY;
                break;
            }
            case WEEK: {
                res = XmlReportRequest.REPORT_PERIOD_WEEK;
                break;
            }
            case MONTH: {
                res = XmlReportRequest.REPORT_PERIOD_MONTH;
                break;
            }
            case PERIOD: {
                res = XmlReportRequest.REPORT_PERIOD_PERIOD;
                break;
            }
            default: {
                res = XmlReportRequest.REPORT_PERIOD_TODAY_AND_YESTERDAY;
            }
        }
        return res;
    }

    private class DealingResponseListener implements org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener {

        @Override
        public boolean onResponse(BasePacket response) {
            // Starts true so that while cancelled the first packet unregisters the listener.
            boolean removeListener = true;
            if (!isCanceled) {
                // A reject carrying another id fails this test and also the reply test, so it
                // reaches the last branch and keeps the listener registered.
                if (response instanceof XmlRejectMessage && ((XmlRejectMessage) response).processId == lastPacketProcessId) {
                    XmlRejectMessage reject = (XmlRejectMessage) response;
                    BusProvider.getInstance().post(new ReportsEvents.Out.Reject(reject.errorId, reject.message));
                } else if (response instanceof XmlReportReply) {
                    XmlReportReply reply = (XmlReportReply) response;
                    // A reply for an older request id is not posted and keeps the listener
                    // registered.
                    if (reply.processId == lastPacketProcessId) {
                        // After a matching reply is posted, `removeListener` is still true, so the
                        // listener unregisters once the report has arrived.
                        BusProvider.getInstance().post(new ReportsEvents.Out.Successful(reply.html));
                    } else {
                        removeListener = false;
                    }
                } else {
                    removeListener = false;
                }
            }
            return removeListener;
        }
    }


}
