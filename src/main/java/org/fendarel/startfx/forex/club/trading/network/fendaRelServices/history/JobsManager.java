/*
 * Runs queued jobs one at a time. Each added job gets a finish listener that starts the next one.
 * start() begins the chain, and finding the queue empty marks the manager stopped, so jobs added
 * later wait for another start().
 */
package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history;

import java.util.concurrent.PriorityBlockingQueue;

import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.history.jobs.Job;

public class JobsManager {
    private boolean mStarted = false;

    private Job.OnJobFinishedListener mJobFinishedListener = new Job.OnJobFinishedListener() {
        @Override
        public void onJobFinished(final Job item) {
            startNext();
        }
    };

    /**
     * With no comparator, jobs leave the queue in natural order, so Job must be Comparable; equal
     * jobs come out in no guaranteed order.
     */
    private final PriorityBlockingQueue<Job> mJobs = new PriorityBlockingQueue<Job>();
    private Object mTag;

    public void addJob(Job job) {
        job.setOnJobFinishedListener(mJobFinishedListener);
        mJobs.add(job);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (!isStarted()) {
            mStarted = true;
            startNext();
        }
    }

    public void clearJobs() {
        // A job already running is not stopped; when it finishes, the empty queue stops the
        // manager.
        mJobs.clear();
    }

    private void stop() {
        mStarted = false;
    }

    private void startNext() {
        if (mJobs.isEmpty()) {
            stop();
        } else {
            Job job = mJobs.poll();
            try {
                job.start();
            } catch (Throwable e) {
                // A job whose start throws is dropped and the next one is started at once,
                // recursively.
                startNext();
            }
        }
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
