/*
 * Before the resume step, reads all cached candles for the instrument and timeframe on a worker
 * thread. If any exist, it posts them on the handler thread as an event with the final flag true,
 * then continues with the parent's date lookup and download.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.history.HistoryCandlesResponseEvent;
import org.fendarel.startfx.forex.club.trading.data.database.CandlesRepository;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnection;

public class LoadFromDBDateAndNotifyJob extends LoadFromDBDateJob {

	public LoadFromDBDateAndNotifyJob(PRIORITY priority, HistoryConnection pConnection, CandlesRepository pRepository, HistoryRequest historyRequest) {
		super(priority, pConnection, pRepository, historyRequest);
	}

	@Override
	protected void getFirst() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<CandleInfoHs> allCandles = pRepository.getAllForInstrument(
						pRequest.instrument,
						pRequest.timeframe
				);
				if (pHandler != null) {
					pHandler.post(new Runnable() {
						@Override
						public void run() {
							if (allCandles != null && !allCandles.isEmpty()) {
								BusProvider.getInstance().post(
										new HistoryCandlesResponseEvent(
												pRequest.instrument,
												pRequest.timeframe,
												false,
												allCandles,
												true)
								);
							}
							// The parent step starts only after the cached event is posted. So any
							// stale-cache deletion it makes cannot change what was already sent.
							LoadFromDBDateAndNotifyJob.super.getFirst();
						}
					});
				}
			}
		}).start();
	}
}
