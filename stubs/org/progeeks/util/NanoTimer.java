// Stand-in for org.progeeks.util's NanoTimer: a small working replacement written for this
// project.
package org.progeeks.util;

/**
 * Sums the lengths of the intervals between start() and stop() calls, in nanoseconds from
 * System.nanoTime().
 */
public class NanoTimer {

    private static final double NANOS_PER_MILLI = 1000000.0;

    private long accumulated;
    private long startTime;
    private boolean running;

    public NanoTimer() {
    }

    /**
     * Begins an interval. If one is already running it is ended and counted first.
     */
    public void start() {
        long now = System.nanoTime();
        if( running ) {
            accumulated += now - startTime;
        }
        startTime = now;
        running = true;
    }

    /**
     * Ends the running interval and returns its length in nanoseconds, or 0 if none was running.
     */
    public long stop() {
        if( !running ) {
            return 0;
        }
        long interval = System.nanoTime() - startTime;
        accumulated += interval;
        running = false;
        return interval;
    }

    /**
     * Clears the accumulated time and stops any running interval without counting it.
     */
    public void reset() {
        accumulated = 0;
        running = false;
    }

    /**
     * Total nanoseconds so far, a running interval included up to now.
     */
    public long getAccumulatedTime() {
        if( running ) {
            return accumulated + (System.nanoTime() - startTime);
        }
        return accumulated;
    }

    /**
     * getAccumulatedTime() in milliseconds.
     */
    public double getAccumulatedTimeMillis() {
        return getAccumulatedTime() / NANOS_PER_MILLI;
    }

}
