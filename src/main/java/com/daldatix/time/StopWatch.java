package com.daldatix.time;

/**
 * Simple stopwatch.
 */
public class StopWatch {
    private long	start;
    private long	end;
    private boolean running = false;

    /**
     * Calling start again restarts the measurement from now.
     */
    public void start() {
        this.start = System.currentTimeMillis();
        running = true;
    }
    
    public void end() {
        this.end = System.currentTimeMillis();
        running = false;
    }

    /**
     * When calling the stopwatch while the measuring is running, the method
     * will return the time elapsed from the start of the measurement. Once the
     * stopwatch was stopped it will return the period between the start and end
     * times.
     *
     * @return time measurement in milliseconds
     */
    public long getElapsedTime() {
        long elapsed;
        // While running, the elapsed time is measured to the current moment; before any start or
        // end, both fields are 0 and the result is 0.
        if (running) {
            elapsed = (System.currentTimeMillis() - start);
        } else {
            elapsed = (end - start);
        }
        return elapsed;
    }

    /**
     * Convenience method to get the elapsed time in the form of seconds.
     *
     * @return time measurement in seconds
     */
    public long getElapsedTimeSecs() {
        long elapsed;
        if (running) {
            // Integer division truncates, so 1999 ms gives 1 second.
            elapsed = ((System.currentTimeMillis() - start) / 1000);
        } else {
            elapsed = ((end - start) / 1000);
        }
        return elapsed;
    }
}
