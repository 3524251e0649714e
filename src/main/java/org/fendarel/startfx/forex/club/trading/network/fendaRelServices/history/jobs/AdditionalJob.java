/*
 * Fetches extra history at high priority. Once the fetched candles are stored, or the request
 * fails, it posts an AdditionalLoading event on the bus with the instrument, the timeframe, an
 * error flag and the candles. It then lets the base class report the job finished.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesResponseEvent;
import org.fendarel.startfx.forex.club.trading.data.database.CandlesRepository;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnection;

public class AdditionalJob extends LoadAndInsertJob {

	public AdditionalJob(HistoryConnection pConnection, CandlesRepository pRepository, HistoryRequest historyRequest) {
		super(PRIORITY.HIGH, pConnection, pRepository, historyRequest);
	}

	@Override
	protected void onFinishedInserting(List<CandleInfoHs> candles) {
		// The event is posted before the super call, because the base class then hands the job to
		// its finish listener.
		BusProvider.getInstance().post(
				new HistoryCandlesResponseEvent.AdditionalLoading(
						pRequest.instrument,
						pRequest.timeframe,
						false,
						candles)
		);
		super.onFinishedInserting(candles);
	}

	@Override
	protected void onError() {
		BusProvider.getInstance().post(
				new HistoryCandlesResponseEvent.AdditionalLoading(
						pRequest.instrument,
						pRequest.timeframe,
						true,
						null)
		);
		super.onError();
	}
}
