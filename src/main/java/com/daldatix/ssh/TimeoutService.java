/*
 * Runs handlers once their absolute time has passed, on one shared background thread.
 * addTimeoutHandler wraps the handler in a token, puts it in a DelayQueue and starts the daemon
 * thread on first use. The thread takes expired tokens in time order and runs each handler in
 * turn, so a slow handler delays every later one. cancelTimeoutHandler removes a token that is
 * still queued; it has no effect once the thread has taken the token.
 */
package com.daldatix.ssh;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutService {

    private static final Logger log = LoggerFactory.getLogger(TimeoutService.class);

    public static class TimeoutToken implements Delayed {
        /**
         * Wall-clock epoch milliseconds, not a delay: runTime = now + 5000 gives getDelay(SECONDS)
         * = 5.
         */
        private Long runTime;
        private Runnable handler;

        private TimeoutToken(Long runTime, Runnable handler) {
            this.runTime = runTime;
            this.handler = handler;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            long delay = runTime - System.currentTimeMillis();
            return unit.convert(delay, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            if (this == o)
                return 0;

            if (o instanceof TimeoutToken) {
                TimeoutToken other = (TimeoutToken) o;
                // Tokens are compared by their fixed runTime, so their order does not shift while
                // time passes.
                return this.runTime.compareTo(other.runTime);
            }

            Long otherDelay = o.getDelay(TimeUnit.MILLISECONDS);
            Long thisDelay = getDelay(TimeUnit.MILLISECONDS);
            return thisDelay.compareTo(otherDelay);
        }
    }

    private static class TimeoutThread extends Thread {
        @Override
        public void run() {
            log.debug("In TimeoutService.TimeoutThread...");
            while (true) {
                try {
                    TimeoutToken tt = todolist.take();
                    // A handler's exception is only logged at debug level, and the loop goes on
                    // with the next token.
                    tt.handler.run();
                } catch (Exception e) {
                    log.debug("Exception in Timeout handler:", e);
                }
            }
        }
    }

    private final static DelayQueue<TimeoutToken> todolist = new DelayQueue<TimeoutToken>();
    private static Thread timeoutThread = null;
    private static final Object timeoutThreadMonitor = new Object();

    public static TimeoutToken addTimeoutHandler(long runTime, Runnable handler) {
        TimeoutToken token = new TimeoutToken(runTime, handler);
        todolist.add(token);

        // The lock makes sure only one thread is started, even when the first calls come at the
        // same time.
        synchronized (timeoutThreadMonitor) {
            if (timeoutThread == null) {
                timeoutThread = new TimeoutThread();
                timeoutThread.setName("SSH TimeoutService Thread");
                timeoutThread.setDaemon(true);
                timeoutThread.start();
            }
        }

        return token;
    }

    public static void cancelTimeoutHandler(TimeoutToken token) {
        todolist.remove(token);
    }
}
