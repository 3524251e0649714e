/*
 * First-load job. Like its parent, it first posts the cached candles and resumes after the newest
 * one. After inserting, it reads every stored candle for the instrument and timeframe on a worker
 * thread and appends the newest fetched candle, which was not stored. It then posts the whole list
 * as one non-error event with the final flag false.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesResponseEvent;
import org.fendarel.startfx.forex.club.trading.data.database.CandlesRepository;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnection;

public class LoadFirstJob extends LoadFromDBDateAndNotifyJob {

	public LoadFirstJob(HistoryConnection pConnection, CandlesRepository pRepository, HistoryRequest historyRequest) {
		super(PRIORITY.HIGH, pConnection, pRepository, historyRequest);
	}


	@Override
	protected void onFinishedInserting(final List<CandleInfoHs> candles) {
		// This replaces the base behaviour, so onFinished runs only after the event has been
		// posted.
		getFirstFromDBAndNotify(candles);
	}


	private void getFirstFromDBAndNotify(final List<CandleInfoHs> candles) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<CandleInfoHs> allCandles = pRepository.getAllForInstrument(
						pRequest.instrument,
						pRequest.timeframe
				);
				if (!candles.isEmpty()) {
					// For example, 50 stored candles plus the fetched list's unstored last candle
					// give 51 candles in the event.
					allCandles.add(candles.get(candles.size() - 1));
				}
				pHandler.post(new Runnable() {
					@Override
					public void run() {
						BusProvider.getInstance().post(
								new HistoryCandlesResponseEvent(
										pRequest.instrument,
										pRequest.timeframe,
										false,
										allCandles,
										false)
						);
						onFinished();
					}
				});
			}
		}).start();
	}
}
