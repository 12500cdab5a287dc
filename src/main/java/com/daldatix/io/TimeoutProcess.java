package com.daldatix.io;

/**
 * Waits for given process for a limited amount of time.
 *
 */
public class TimeoutProcess extends Thread {
    private Process process;
    private Integer exitCode;
    
    public TimeoutProcess(Process process) {
        this.process = process;
         
        setName("TimeoutProcess");
    }
     
    /**
     * Waits for given process to end, times out after timeout milliseconds.
     * 
     * @return
     * <ul>
     * <li>exit code, if process finished within timeout</li>
     * <li>null if process timed out</li>
     * </ul>
     */
    public Integer waitForProcess(long timeout) {
        start();
         
        try {
            // A timeout of 0 makes join wait forever.
            join(timeout);
        } catch (InterruptedException ignored) {
            // This interrupts the waiter thread and not the caller. The caller's interrupt flag
            // stays cleared, and the process itself keeps running.
            interrupt();
        }
         
        // The field is written by another thread and is not volatile, so it is read only after the
        // join.
        return exitCode;
    }
     
    public boolean timedOut(){
        return exitCode == null;
    }
 
    @Override
    public void run() {
        try {
            // The exit code stays null if the wait is interrupted, and that is what timedOut
            // reports.
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            // do nothing, interrupted means the wait was abandoned
        }
    }
}
