/*
 * A low-priority job with no overrides of its own. It resumes downloading after the newest stored
 * candle, inserts the result and posts no bus events.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs;

import org.fendarel.startfx.forex.club.trading.data.database.CandlesRepository;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnection;

public class BackgroundJob extends LoadFromDBDateJob {

	public BackgroundJob(HistoryConnection pConnection, CandlesRepository pRepository, HistoryRequest historyRequest) {
		super(PRIORITY.LOW, pConnection, pRepository, historyRequest);
	}
}
