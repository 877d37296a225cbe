package com.norsarix.daemon;

import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.io.command.CommandOutputStream;

/**
 * Returns current status of envelope builder server: its version, build
 * number and build time, the total and active thread counts, the free, total
 * and maximum memory of the Java virtual machine, and the envelope building
 * statistics (successes, failures, and the total, average and standard
 * deviation of the size and of the elapsed time).  If the maximum memory has
 * been reached, the status is set to report it.
 *
 */
class StatusCommand extends AbstractCommand {
    @SuppressWarnings("unused")
    public static final String Ident = "$Id: StatusCommand.java,v 1.14 2013-08-07 17:43:27 devuser2 Exp $";

    /**
     * Creates a new command.
     * @param protocolVersion of connection
     */
    public StatusCommand(short protocolVersion) {
        super(protocolVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override protected short getCommandCode() {
        return 21332;
    }

    /** {@inheritDoc} */
    @Override protected Response processResponse(CommandOutputStream out) throws Exception {
        // Version info
        out.writeParameter((short) 30240, EnvelopeBuilderServer.getVersion().toString());
        out.writeParameter((short) 25198, EnvelopeBuilderServer.getBuildNumber());
        out.writeParameter((short) 25204, EnvelopeBuilderServer.getBuildTime().getTime());

        // Figure out how many threads are running
        int activeRequests = 0;
        // Thread.activeCount() and enumerate() cover only the calling thread's group and its
        // subgroups. enumerate() may store fewer threads than the array holds.
        Thread [] threads = new Thread [Thread.activeCount()];
        int count = Thread.enumerate(threads);

        for (int i = 0; i < count; i ++) {
            // Only RequestThreads that are in the middle of a command count as active. The count
            // written below is every enumerated thread.
            if (threads [i] instanceof RequestThread) {
                if (((RequestThread) threads [i]).isActive()) {
                    activeRequests ++;
                }
            }
        }

        out.writeParameter((short) 25460, count);
        out.writeParameter((short) 25441, activeRequests);

        // Determine memory information
        Runtime r = Runtime.getRuntime();
        out.writeParameter((short) 28006, r.freeMemory());
        out.writeParameter((short) 28020, r.totalMemory());
        out.writeParameter((short) 28013, r.maxMemory());

        // Envelope builder statistics
        Stats stats = getStats((short) 16965);

        // Statistics kept under the same code that RequestThread maps to BuildEnvelopeCommand.
        out.writeParameter((short) 25203, stats.getSuccesses());
        out.writeParameter((short) 25190, stats.getFailures());

        out.writeParameter((short) 29555, stats.getSizeTotal());
        out.writeParameter((short) 29537, stats.getSizeAverage());
        out.writeParameter((short) 29540, stats.getSizeStdDev());

        out.writeParameter((short) 25971, stats.getElapsedTotal());
        out.writeParameter((short) 25953, stats.getElapsedAverage());
        out.writeParameter((short) 25956, stats.getElapsedStdDev());

        // Overall status
        if (LocalRequest.maxMemoryReached()) {
            // Set before super.processResponse() so that this status is part of what the
            // superclass writes.
            setStatus((short) 665, "Maximum memory reached");
        }

        return super.processResponse(out);
    }
}
