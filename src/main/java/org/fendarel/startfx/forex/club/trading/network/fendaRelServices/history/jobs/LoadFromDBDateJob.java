/*
 * Before sending, looks up the newest stored candle on a worker thread to set where the download
 * starts, then runs the base send on the handler thread. If the gap since that candle is within
 * the requested count, the download starts at the next candle date. Otherwise the stored candles
 * are deleted, dateFrom stays null, and a count-only request is composed.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs;

import java.util.Date;

import org.fendarel.startfx.forex.club.trading.data.database.CandlesRepository;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnection;
import org.fendarel.startfx.forex.club.trading.utils.CandlesDateUtils;

public class LoadFromDBDateJob extends LoadAndInsertJob {

	public LoadFromDBDateJob(PRIORITY priority, HistoryConnection pConnection, CandlesRepository pRepository, HistoryRequest historyRequest) {
		super(priority, pConnection, pRepository, historyRequest);
	}

	@Override
	public void start() {
		getFirst();
	}

	protected void getFirst() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This always overwrites dateFrom, even with null, and the base getRequest reads
				// the value.
				pRequest.dateFrom = getLastCandleDatabaseDate();
				if (pHandler != null) {
					pHandler.post(new Runnable() {
						@Override
						public void run() {
							LoadFromDBDateJob.super.start();
						}
					});
				}
			}
		}).start();
	}


	private Date getLastCandleDatabaseDate() {
		Date dateFrom = null;
		CandleInfoHs lastCandle = pRepository.getLastForInstrument(pRequest.instrument, pRequest.timeframe);
		if (lastCandle != null) {
			int countCandlesAfterLastCandle = CandlesDateUtils.getCountCandlesAfterLastCandle(lastCandle, pRequest.timeframe);
			// With countCandles 300, a gap of 120 candles resumes from the next date, but a gap of
			// 400 clears the cache and refetches by count.
			if (countCandlesAfterLastCandle <= pRequest.countCandles) {
				dateFrom = CandlesDateUtils.getNextCandleDate(lastCandle.timeInterval, lastCandle.time);
			} else {
				pRepository.deleteAllForInstruments(pRequest.instrument, pRequest.timeframe);
			}
		}
		return dateFrom;
	}

}
