/*
 * Composes a history request, sends it over the connection and parses each reply line into a
 * candle. The candles are sorted by time and all but the newest are stored on a worker thread.
 * Completion then returns to the handler's thread, where onFinishedInserting or onError ends the
 * job through the finish listener. Subclasses change what runs before sending or after inserting,
 * and all of them share the mutable HistoryRequest.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.data.database.CandlesRepository;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.HistoryResponseHandlers;
import org.fendarel.startfx.forex.club.trading.network.protocol.history.HistoryProtocolComposer;
import org.fendarel.startfx.forex.club.trading.network.protocol.history.HistoryProtocolParser;

public abstract class LoadAndInsertJob extends Job {

	public static final String TAG = LoadAndInsertJob.class.getSimpleName();
	protected HistoryConnection pConnection;
	protected CandlesRepository pRepository;
	protected HistoryProtocolComposer pComposer;
	protected HistoryProtocolParser pParser;
	protected HistoryRequest pRequest;
	protected Handler pHandler;


	public LoadAndInsertJob(PRIORITY priority, HistoryConnection pConnection, CandlesRepository pRepository, HistoryRequest historyRequest) {
		super(priority);
		this.pConnection = pConnection;
		this.pRepository = pRepository;
		this.pRequest = historyRequest;
		pComposer = new HistoryProtocolComposer();
		pParser = new HistoryProtocolParser();
		// The no-argument Handler binds to the constructing thread's Looper, so the constructor
		// must run on a thread that has one. Later callbacks are posted back to that thread.
		pHandler = new Handler();
	}

	@Override
	public void start() {
		String request = getRequest();
		// Only high-priority jobs log the outgoing request.
		if (priority == PRIORITY.HIGH) {
			FLog.v(TAG, request);
		}
		sendRequest(request);
	}

	protected void sendRequest(String request) {
		pConnection.sendRequest(request, new HistoryResponseHandlers.MultiLine() {
			@Override
			protected void onOk(List<String> lines) {
				List<CandleInfoHs> candles = new ArrayList<>();
				for (String line : lines) {
					FLog.v(TAG, line);
					CandleInfoHs candleInfo = pParser.parseQuoteTick(line);
					candles.add(candleInfo);
				}
				// Reply lines may arrive in any order, and sorting ascending by time makes the
				// last element the newest candle, which the storing step depends on.
				Collections.sort(candles, new Comparator<CandleInfoHs>() {
					@Override
					public int compare(CandleInfoHs lhs, CandleInfoHs rhs) {
						return lhs.time.compareTo(rhs.time);
					}
				});
				// A parse result is added even if it is null, and a null entry would fail inside
				// this comparator.
				processRequestHistoryFinished(candles);
			}

			@Override
			protected void onBad(String message) {
				super.onBad(message);
				FLog.v(TAG, message);
				// All three failure paths log and call onError. In the base class that finishes
				// the job, so the queue keeps moving.
				LoadAndInsertJob.this.onError();
			}

			@Override
			public void onProtocolViolation(String line) {
				super.onProtocolViolation(line);
				FLog.v(TAG, line);
				LoadAndInsertJob.this.onError();

			}

			@Override
			public void onNetworkError(Exception e) {
				super.onNetworkError(e);
				FLog.v(TAG, e.toString());
				LoadAndInsertJob.this.onError();
			}
		});
	}

	protected String getRequest() {
		// An additional request uses HISN-modify with both the count and dateFrom. Otherwise a
		// null dateFrom gives a count-only HISN, and a set dateFrom gives a HIST from that date
		// with no count.
		return pRequest.isAdditional
				? pComposer.composeHISNModify(pRequest.instrument, InstrumentFieldRT.MEDIUM, pRequest.countCandles, pRequest.timeframe, pRequest.dateFrom)
				: pRequest.dateFrom == null
				? pComposer.composeHISN(pRequest.instrument, InstrumentFieldRT.MEDIUM, pRequest.countCandles, pRequest.timeframe)
				: pComposer.composeHIST(pRequest.instrument, InstrumentFieldRT.MEDIUM, pRequest.timeframe, pRequest.dateFrom);
	}

	protected void processRequestHistoryFinished(final List<CandleInfoHs> candles) {
		// The repository insert runs off the calling thread, and the result is then posted back
		// through pHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The size>1 check alone decides the branch. For example, 5 candles store the
				// first 4, while 1 candle stores nothing.
				if (!candles.isEmpty() && candles.size() > 1) { // the last candle is not stored
					List<CandleInfoHs> candlesToDB = candles.subList(0, candles.size() - 1);
					pRepository.create(candlesToDB);
					if (priority == PRIORITY.HIGH && !candlesToDB.isEmpty()) {
						FLog.v(LoadAndInsertJob.this.getClass().getSimpleName(), candlesToDB.toString());
						FLog.v(LoadAndInsertJob.this.getClass().getSimpleName(), candlesToDB.get(candlesToDB.size() - 1).toString());
					}
				}
				pHandler.post(new Runnable() {
					@Override
					public void run() {
						// Subclasses receive the full sorted list, including the last candle that
						// was not stored.
						onFinishedInserting(candles);
					}
				});
			}
		}).start();
	}

	protected void onFinished() {
		// The listener is not null-checked, so setOnJobFinishedListener must be called before
		// start.
		pOnJobFinishedListener.onJobFinished(this);
	}

	protected void onError() {
		onFinished();
	}

	protected void onFinishedInserting(List<CandleInfoHs> candles) {
		onFinished();
	}

	/**
	 * A mutable request: LoadFromDBDateJob overwrites dateFrom before getRequest reads it.
	 */
	public static class HistoryRequest {
		public String instrument;
		public String timeframe;
		public Date dateFrom;
		public boolean isAdditional;
		public int countCandles;

		public HistoryRequest(String instrument, String timeframe, Date dateFrom, boolean isAdditional, int countCandles) {
			this.instrument = instrument;
			this.timeframe = timeframe;
			this.dateFrom = dateFrom;
			this.isAdditional = isAdditional;
			this.countCandles = countCandles;
		}
	}
}
