/*
 * Serves one accepted socket on its own thread. It wraps the socket streams in buffered command
 * streams, then loops: it reads a command start, builds the command object for that code, and lets
 * the object read its parameters and write the reply. A start that fails with CommandException is
 * treated as an extra parameter for the command object kept from the previous pass. The loop ends
 * on interrupt, on the stop command, when the socket closes, or on any read or execute failure.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Thread class for implementing a simple socket server.  Reads commands from
 * one accepted socket and hands each of them to the matching command class.
 *
 */
public class RequestThread extends Thread {
    @SuppressWarnings("unused")
    public static final String Ident = "$Id: RequestThread.java,v 1.22.24.10 2016/04/25 17:19:08 devuser1 Exp $";

    private static final Logger log = Logger.getLogger(RequestThread.class);

    /**
     * Kept for the thread's whole life; the finally block of run closes it unless stop has been
     * set.
     */
    private Socket socket;
    /**
     * True from the moment a command start is read until that command completes normally.
     * StatusCommand reads it from another thread to count busy request threads.
     */
    private boolean active = false;
    /**
     * Volatile because interrupt() sets it from another thread while run polls it. The stop
     * command also sets it inside run.
     */
    private volatile boolean stop = false;

    /**
     * Creates a new request handling thread.
     * @param threads group to which this thread will be added
     * @param socket accepted socket from the server
     */
    public RequestThread(ThreadGroup threads, Socket socket) {
        // The cast picks the Thread(ThreadGroup, Runnable) constructor over the (ThreadGroup,
        // String) one. With no target Runnable, start() runs the run method overridden below.
        super(threads, (Runnable) null);
        this.socket = socket;
        active = false;
    }

    /**
     * Returns true is a command is being processed.
     * @return true is a command is being processed.
     */
    public boolean isActive() {
        return active;
    }

    private void setActive(boolean active) {
        this.active = active;
    }

    /**
     * {@inheritDoc}
     */
    public void interrupt() {
        // The flag is only checked at the top of the loop, so a command already in progress still
        // finishes and writes its response first.
        super.interrupt();
        stop = true;
    }

    /**
     * Executes the necessary commands to handle the socket.
     */
    @SuppressWarnings("deprecation")
    public void run() {
        try {
            // Read, process and write
            CommandOutputStream out;
            CommandInputStream in = new CommandInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new CommandOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            boolean isLoggingInfo = log.isInfoEnabled();
            short commandCode = 0;
            // Declared outside the loop so that a continuation parameter read in a later pass
            // reaches the object built for the previous command.
            AbstractCommand command = null;
            String commandName = null;

            if (isLoggingInfo) {
                log.info(toString() + " starting");
            }

            while (! stop) {
                boolean processParameter = true;

                short protocolVersion = 0;

                try {
                    // Step 1: Read start of command
                    commandCode = in.readStart();
                    // Read for every command and passed into each new command object, so each
                    // command in a connection may carry its own protocol version.
                    protocolVersion = in.getProtocolVersion();
                    commandName = CommandCodes.toString(commandCode);
                    setActive(true);
                }
                catch (IOException ioe) {
                    log.debug(" The socket is closed: ", ioe);
                    // Ending here still runs the outer finally, which closes the socket unless
                    // stop is set.
                    return;
                }
                catch (CommandException ce) {
                    // Doesn't have a valid command, check if it's the parameter code
                    // for another command.
                    commandCode = ce.getInvalidCommand();
                    // Sends this pass to step 3. For example, after a SetMessageInfoCommand has
                    // run, a start that fails with invalid code 29807 is passed to that same
                    // object's processCommand, and commandName still names the earlier command.
                    processParameter = false;
                    log.info("Continuation of previous command.  Process parameter code (0x" + Integer.toHexString(commandCode) + ")", ce);
                }
                catch (Exception e) {
                    log.error("Can't read command (" + e + "), closing down");
                    return;
                }

                try {
                    // Step 2: Process parameters and send response
                    if (processParameter) {
                        if (isLoggingInfo) {
                            log.info("Started " + commandName + " (0x" + Integer.toHexString(commandCode) + ") command");
                        }

                        // Each known code gets a fresh command object, so no parameter state
                        // carries over between commands except through the continuation path.
                        switch (commandCode) {
                            case 19286: command = new GetKeyserverVersionCommand(protocolVersion); break;
                            case 19539: command = new LoginCommand(protocolVersion); break;
                            case 21321: command = new SetMessageInfoCommand(protocolVersion); break; 
                            case 19785: command = new GetMessageInfoCommand(protocolVersion); break;
                            case 17744: command = new EnrollParamsCommand(protocolVersion); break;
                            case 16965: command = new BuildEnvelopeCommand(protocolVersion); break;
                            case 16715: command = new ActivateKeyCommand(protocolVersion); break;
                            case 17477: command = new DecryptEnvelopeCommand(protocolVersion); break;
                            case 17749: command = new EnrollUserCommand(protocolVersion); break;
                            case 16713: command = new UserAuthInfoCommand(protocolVersion); break;
                            case 19540: command = new LocalizedTextCommand(protocolVersion); break;
                            case 19532: command = new LogLevelCommand(protocolVersion); break;
                            case 21332: command = new StatusCommand(protocolVersion); break;
                            case 0: command = new NopCommand(protocolVersion); break;
                            // Stop is set before the command runs, so the loop ends after it. The
                            // command receives the socket and output stream because its own run
                            // writes the response and closes the socket, which is why the finally
                            // block below skips the close when stop is true.
                            case 21316: command = new StopDaemonCommand(socket, out, protocolVersion); stop = true; break;
                            case 22083 : command = new VerifyConfigurationCommand(protocolVersion); break;
                            case 21314: command = new SignBceConfigCommand(protocolVersion); break;
                            case 22082: command = new VerifyBceConfigCommand(protocolVersion); break;
                            case 16725: command = new GetUserSessionStatusCommand(protocolVersion); break;
                            // The thrown exception is caught by the first handler below, which
                            // logs its message and ends the thread.
                            default: throw new CommandException("unknown command " + commandCode + " (0x" + Integer.toHexString(commandCode) + ")");
                        }

                        // Hand over control to the command for the response
                        command.run(in, out);
                    }
                    // Step 3: Process further parameters
                    else {
                        if (isLoggingInfo) {
                            log.info("Continuing " + commandName + " by processing (0x" + Integer.toHexString(commandCode) + ") parameter");
                        }

                        command.processCommand(commandCode, in, out);
                    }
                }
                catch (CommandException e) {
                    // Logs only the exception message, then ends the connection; the outer finally
                    // still decides whether to close the socket.
                    log.error(e.getMessage());
                    return;
                }
                catch (Exception e) {
                    log.error("Can't execute " + commandName + " command (" + e + "), closing down");

                    // Class cast failures also get a full stack trace on standard error, in
                    // addition to the log line.
                    if (e instanceof ClassCastException) {
                        e.printStackTrace();
                    }

                    // If stop command failed, stop anyways
                    if (e instanceof IllegalStateException && commandCode == 21316) {
                        log.error("Forcing stop", e);
                        stop = true;
                    }

                    return;
                }
                finally {
                    // Let daemon garbage collect if necessary
                    System.gc();

                    // This finally runs before any return in the handlers above, so garbage
                    // collection and the finished message also happen for failed commands.
                    if (isLoggingInfo) {
                        log.info("Finished " + commandName + " command");
                    }
                }

                log.debug("Stopped = " + stop);

                // Reached only when the command ended without an exception; the failure paths
                // return before this.
                setActive(false);
            }
        }
        catch (Exception e) {
            // Catches failures from getInputStream or getOutputStream before the loop starts.
            // Exceptions inside the loop are handled there and end in a return instead.
            log.error("Can't get socket streams, closing down");
        }
        finally {
            try {
                // When stop is set, closing the socket is left to StopDaemonCommand, which closes
                // it after writing its response.
                if (! stop) {
                    log.debug("Closing socket");
                    socket.close();
                }
            }
            catch (java.io.IOException ie) {
                // Ignore
            }
            
            log.info(this.toString() + " ending");
        }
    }
}
