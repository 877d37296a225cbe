package com.norsarix.daemon;

import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;

import java.net.Socket;

/**
 * Stops envelope builder server.
 *
 */
class StopDaemonCommand extends AbstractCommand implements Runnable {
    @SuppressWarnings("unused")
    public static final String Ident = "$Id: StopDaemonCommand.java,v 1.11 2013-08-07 17:43:27 devuser2 Exp $";

    private boolean immediate = false;
    /**
     * Kept so that run(), which takes no arguments, can write the response and close the socket.
     */
    private Socket socket;
    private CommandOutputStream out;

    /**
     * Creates a new command.
     * @param socket accepted socket from the server
     * @param out socket output stream to which response is written
     * @param protocolVersion of connection
     */
    public StopDaemonCommand(Socket socket, CommandOutputStream out, short protocolVersion) {
        super(protocolVersion);
        this.socket = socket;
        this.out = out;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected short getCommandCode() {
        return 21316;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void processParameterValue(short param, int len, CommandInputStream in) throws Exception {
        switch (param) {
            case 26989:
                // The parameter is a flag. A second occurrence is rejected, and its value is not
                // read.
                if (immediate) {
                    throw new CommandException("Only one IMMEDIATE parameter allowed");
                }
                else {
                    immediate = true;
                }
                break;

            default:
                super.processParameterValue(param, len, in);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void sendResponse(CommandOutputStream out) throws Exception {
        // When told to stop immediately, write the stop response right away.
        if (immediate) {
            // Writes the response and closes the socket at once. System.exit(0) then ends the
            // process without joining request threads.
            run();

            // Bypass returning and forcibly die right now.
            System.exit(0);
        }

        // Trigger engine server shutdown.
        EnvelopeBuilderServer.stop(this);
    }

    /**
     * Forcibly run the shutdown command.
     */
    public void run() {
        try {
            super.sendResponse(out);
            // Closing here is why RequestThread leaves the socket open once stop is set.
            socket.close();
        }
        catch (Exception e) {
            // Exits with status 0 even when the response could not be sent.
            log.error("Unable send shutdown response.  Forcing shutdown", e);

            // Bypass returning and forcibly die right now.
            System.exit(0);
        }
    }
}
