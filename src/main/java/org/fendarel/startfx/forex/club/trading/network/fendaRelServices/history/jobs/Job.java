/*
 * Base for prioritised history jobs. Jobs sort with higher priority first, and each reports
 * completion to a listener that has to be set before the job finishes.
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs;

public abstract class Job implements Comparable<Job> {
	public final PRIORITY priority;
	protected OnJobFinishedListener pOnJobFinishedListener;

	protected Job(PRIORITY priority) {
		this.priority = priority;
	}

	@Override
	public int compareTo(Job another) {
		// With HIGH=1000 and LOW=1, comparing HIGH to LOW gives 1-1000=-999, so HIGH sorts first.
		return another.priority.intValue - this.priority.intValue; // descending order
	}

	public abstract void start() throws Throwable;

	public void setOnJobFinishedListener(OnJobFinishedListener pOnJobFinishedListener) {
		this.pOnJobFinishedListener = pOnJobFinishedListener;
	}

	public interface OnJobFinishedListener {
		public void onJobFinished(Job job);
	}

	public enum PRIORITY {
		LOW(1), HIGH(1000);
		public final int intValue;

		private PRIORITY(int intValue) {
			this.intValue = intValue;
		}
	}
}
