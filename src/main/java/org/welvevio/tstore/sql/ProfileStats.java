/*
 * Keeps named timers for each thread. On first use, each thread gets its own ProfileStats from a
 * ThreadLocal, which also records it in a shared list so that printStats can report on every
 * thread. The static start and stop methods work on the calling thread's instance, whose map holds
 * a NanoTimer and a start count for each timer name. stop needs a prior start of the same name on
 * the same thread, because only startTimer creates entries. printStats prints each thread's timers
 * in name order and adds them into totals across threads.
 */
package org.welvevio.tstore.sql;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.progeeks.util.NanoTimer;

/**
 *  Super cheesy code for helping profile things to find where the
 *  bottlenecks are.
 */
public class ProfileStats 
{
    /**
     * Accumulated times are multiplied by one millionth for the "ms" output, so 2,500,000 prints
     * as 2.5.
     */
    private static final double TO_MILLIS = 1/1000000d;
    
    /**
     * A copy-on-write list lets printStats iterate while other threads register. Entries are never
     * removed, so finished threads stay in the report.
     */
    private static List<ProfileStats> stats = new CopyOnWriteArrayList<ProfileStats>();
    private static ThreadLocal<ProfileStats> threadInstance = new ThreadLocal<ProfileStats>(){
            // Runs once for each thread, on that thread's first get().
            protected ProfileStats initialValue(){
                ProfileStats ps = new ProfileStats(Thread.currentThread());
                stats.add(ps);
                return ps;
            }
        };
    
    /**
     * Kept only for the heading that printStats prints.
     */
    private Thread thread;
    /**
     * Concurrent, because printStats reads it from another thread.
     */
    private Map<String,StatsEntry> timers = new ConcurrentHashMap<String,StatsEntry>();

    private ProfileStats( Thread thread )
    {
        this.thread = thread;
    }
    
    public static ProfileStats get()
    {
        return threadInstance.get();        
    }

    public static NanoTimer start( String timer )
    {
        return ProfileStats.get().startTimer(timer);
    }
    
    public static long stop( String timer )
    {
        return ProfileStats.get().stopTimer(timer);        
    }
    
    public static void printStats()
    {
        // Maps each timer name to {total time, total starts}; the TreeMap prints names in sorted
        // order.
        Map<String,Long[]> totals = new TreeMap<String,Long[]>();
        for( ProfileStats p : stats )
            {
                p.printStats( totals );    
                System.out.println();
            }
        System.out.println("Total tracked time:");
        long total = 0;
        for( String s : totals.keySet() )
            {
                Long[] vals = totals.get(s);
                long val = vals[0];            
                total += val;
                System.out.println("    " + s + "(" + vals[1] + ") : " + (val * TO_MILLIS) + " ms");
            }
        System.out.println("->Total:" + (total * TO_MILLIS) + " ms");
    }
    
    public void printStats( Map<String,Long[]> totals )
    {
        System.out.println("Stats for:" + thread);
        // Copying the keys into a TreeSet gives a snapshot in name order.
        TreeSet<String> names = new TreeSet<String>(timers.keySet());
        long totalTime = 0;
        for( String s : names )
            {
                StatsEntry e = timers.get(s);
                NanoTimer t = e.timer;
                System.out.println("    " + s + "(" + e.count + ") : " + t.getAccumulatedTimeMillis() + " ms");
                totalTime += t.getAccumulatedTime();
                // With a null totals map the thread's stats are only printed.
                if( totals != null )
                    {
                        Long[] vals = totals.get(s);
                        if( vals == null )
                            {
                                // A name seen for the first time starts its totals from this
                                // thread's values; put then stores the new array.
                                vals = new Long[]{ t.getAccumulatedTime(),
                                                   e.count };
                            }
                        else
                            {
                                vals[0] += t.getAccumulatedTime();
                                vals[1] += e.count;
                            }
                        totals.put(s, vals);
                    }           
            }
        System.out.println("->Total:" + (totalTime * TO_MILLIS) + " ms");
    }
    
    /**
     * The count goes up on every start, so it counts starts, not completed intervals.
     */
    public NanoTimer startTimer( String timer )
    {
        StatsEntry e = timers.get(timer);
        if( e == null )
            {
                e = new StatsEntry();
                timers.put(timer, e);
            }
        e.timer.start();
        e.count++;
        return e.timer;
    }

    public long stopTimer( String timer )
    {
        StatsEntry e = timers.get(timer);
        // A name that was never started on this thread has no entry.
        if( e == null ) 
            throw new IllegalArgumentException("No timer created for:" + timer);
        return e.timer.stop();
    }
    
    private class StatsEntry
    {
        long count;
        NanoTimer timer = new NanoTimer();
    }
}
