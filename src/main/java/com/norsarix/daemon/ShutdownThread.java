package com.norsarix.daemon;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.log4j.Logger;

/**
 * Runnable for gracefully shutting down the server.  Interrupts all threads
 * in the designated thread group, then joins each of them in turn, waiting a
 * limited time for every one.  Also forces the Apache connection manager to
 * shut down.
 *
 */
public class ShutdownThread implements Runnable {
    @SuppressWarnings("unused")
    public static final String Ident = "$Id: ShutdownThread.java,v 1.5 2008-12-09 23:25:04 devuser3 Exp $";

    private static final Logger log = Logger.getLogger(ShutdownThread.class);

    private ThreadGroup requestThreads;

    /**
     * Creates the Shutdown thread for a thread group of request handling
     * threads.
     *
     * @param requestThreads thread group from which to join threads
     */
    public ShutdownThread(ThreadGroup requestThreads) {
        this.requestThreads = requestThreads;
    }

    /**
     * Executes the necessary commands to shutdown the server in a clean manner.
     */
    public void run() {
        boolean isLoggingDebug = log.isDebugEnabled();
        boolean isLoggingInfo = log.isInfoEnabled();

        if (isLoggingInfo) {
            log.info(toString() + " starting");
        }

        // Enumerate threads
        Thread [] threads = new Thread [requestThreads.activeCount()];
        // activeCount() is only an estimate. enumerate() fills at most the array's length and
        // returns how many it stored, so the loops use count. Threads started after this point are
        // not seen.
        int count = requestThreads.enumerate(threads);

        // Send each thread the interrupt signal
        for (int i = 0; i < count; i ++) {
            if (isLoggingDebug) {
                log.debug("Telling " + threads [i] + " to finish");
            }

            // Special handling comes first, before the interrupt reaches the thread.
            handleSpecialThreads(threads [i]);
            // All threads are interrupted before any join, so they wind down together. The joins
            // below still wait up to 5000 ms each, one after another.
            threads [i].interrupt();
        }

        // Now join each of them
        for (int i = 0; i < count; i ++) {
            if (isLoggingDebug) {
                log.debug("Joining " + threads [i]);
            }

            try {
                // A thread still alive after 5000 ms is logged and left running.
                threads [i].join(5000);
                if (isLoggingInfo && threads [i].isAlive()) {
                    log.info("Gave up waiting for " + threads [i]);
                }
            }
            catch (InterruptedException ie) {
                // Ignore
            }

            if (isLoggingDebug) {
                log.debug("Joined " + threads [i]);
            }
        }

        if (isLoggingInfo) {
            log.info(toString() + " ending");
        }
    }

    /**
     * Special cases any special-purpose threads that Keyserver might spawn by
     * shutting them down in an alternative way (how the Apache connection manager
     * stops all of its pooled threads, for example).
     *
     * @param thread thread to shutdown specially, if necessary
     */
    private void handleSpecialThreads(Thread thread) {
        try {
            // Shutdown the Apache connection manager if required
            // to avoid any hanging connection threads.
            if (thread.getName().startsWith("MultiThreadedHttpConnectionManager")) {
                log.debug("Forcing Apache connection manager to shutdown");
                // shutdownAll() is static, so it runs again for every matching thread.
                MultiThreadedHttpConnectionManager.shutdownAll();
            }
        }
        catch (Exception e) {
            // ignore
        }
    }
}
