package com.norsarix.daemon;

import com.norsarix.sdk.common.Request;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.LoginResponse;
import com.norsarix.util.BytesReadOutOfMemoryError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstract class representing PostX commands.
 */
public abstract class AbstractCommand
{
    public static final String Ident = "$Id: AbstractCommand.java,v 1.7 2013-08-07 17:43:27 jdoe Exp $";

    /**
     * Counters shared by every command instance, keyed by boxed command code; entries are created
     * lazily by getStats and never removed.
     */
    private static Map statistics = Collections.synchronizedMap(new HashMap());

    protected Logger log = Logger.getLogger(getClass());

    /**
     * Returns a reference to the request held by this command object.
     * If the result of this call is non-null, the timing of the run
     * method is reported to the returned request. If the command does not
     * have an embedded request object return null.
     */
    protected Request getRequest() {
	return null;
    }

    /**
     * Return the protocolVersion passed in the contructor.
     */
    protected short getProtocolVersion() {
	return protocolVersion;
    }

    /**
     * Per-command state: a non-zero status makes later parameters be skipped and suppresses
     * processResponse; it is reset to 0 only after a response has been sent, and the client data
     * when the next run starts.
     */
    private short status = 0;
    private String errorMessage = null;
    private int memUsage = 0;
    private byte[] clientData = null;
    private short protocolVersion = 0;

    /**
     * Exposes this command's current status, error message and client data as a Response, so the
     * default processResponse reports exactly what was gathered while reading parameters.
     */
    class DaemonResponse implements Response {

        /*
         *   (non-Javadoc)
         * @see com.norsarix.sdk.common.Response#getClientData()
         */
        public byte[] getClientData() {
            return clientData;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.norsarix.sdk.common.Response#getStatus()
         */
        public short getStatus() {
            return status;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.norsarix.sdk.common.Response#getErrorMessage()
         */
        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Base constructor. Accepts a protocol version.
     * @param protocolVersion is the protocol version implemented.
     */
    public AbstractCommand(short protocolVersion)
    {
	this.protocolVersion = protocolVersion;
    }

    /**
     * @return true if we want to close the connection.  Do not
     * return true if we wish to keep the connection open for a
     * subsequent request.
     */
    public final boolean run(CommandInputStream in, CommandOutputStream out)
    throws Exception
    {
	// Timing starts before the first parameter code is read, so the reported time includes reading
	// the whole request.
	Request request = getRequest();
	if (request != null) {
	    request.start();
	}

	short param = in.readParameterCode();
	processCommand(param, in, out);

	// Always keeps the connection open; a failure is reported by exception instead.
	return false;
    }

    /**
     * Return the command code for this object.
     */
    protected abstract short getCommandCode();

    /**
     * Synchronized on the class so two threads asking for a new code cannot each create and store
     * a separate Stats object, losing one set of counts.
     */
    protected static final synchronized Stats getStats(short command) {
	Short key = new Short(command);
	Stats stats = (Stats)statistics.get(key);
	if (stats == null) {
	    stats = new Stats();
	    statistics.put(key, stats);
	}
	return stats;
    }

    /**
     * At the end of processing a command, the command may specify the
     * amount of memory consumed.  If no memory usage is specified,
     * the entire command consumption is assignd to this commands
     * category average.  If memory specified, then on the memory
     * consumed assigned to the command.  (client data and error
     * message is not counted as command memory).
     */
    protected void setMemUsage(int size) {
	memUsage = size;
    }

    protected void setStatus(short status, String errorMessage)
    {
	this.status = status;
	this.errorMessage = errorMessage;
    }

    /**
     *
     * Process this command.
     */
    public final void processCommand(short param, CommandInputStream in,
				     CommandOutputStream out)
    throws Exception
    {
    // The elapsed time measured here feeds the per-command stats in the finally block, whether the
    // command succeeds or throws.
    long t = System.currentTimeMillis();
	// A run starts without the previous run's client data; a reply written later, as STOP's is, keeps its own.
	clientData = null;
	if (getRequest() != null) {
	    getRequest().setClientData(null);
	}

	try {
	    // -12578 marks the end of the parameter list.
	    if (param != -12578) {
		// The caller has already read the first code, so each pass handles one parameter and then
		// reads the next code; a list that starts with the end marker runs no passes.
		do {
		    processParameter(param, in);
		    param = in.readParameterCode();
		} while (param != -12578);
	    }
	    // The end of the request is consumed before any response is written, so the stream stays
	    // aligned for the next command on the same connection.
	    in.readEnd();

	    sendResponse(out);
	    // End of response.
	}
	catch (Exception e) {
            log.error("Exception processing command code " + getCommandCode(), e);
	    throw e;
	}
        finally {
	    // Stats are recorded on failure too; a status still set by a refusal or a failed parameter counts as a
	    // failure. memUsage is cleared so the next command on this object starts at zero.
	    getStats(getCommandCode()).update(status == 0, memUsage, System.currentTimeMillis() - t);
	    memUsage = 0;
	}

	// Make sure we're all is good.
	setStatus((short) 0, null);
    }

    /**
     * Send a response to the command.  Typically should only be
     * overriden if %command returns a different non-success result.
     */
    protected void sendResponse(CommandOutputStream out)
    throws Exception
    {
	// The header is written even when status is already non-zero, so the client always gets a
	// framed reply with a status.
	out.writeStart(getCommandCode(), protocolVersion);

	/*
	 * We're all good to go.  Write out subclass data.
	 */
	if (status == 0) {
	    try {
                Response response = processResponse(out);
		if (response != null) {
		    this.status = response.getStatus();
                    this.errorMessage = response.getErrorMessage();
                    this.clientData = response.getClientData();
		}
	    }
	    catch (Exception e) {
		// An exception from a subclass response becomes status 99 carrying its message rather than
		// leaving the stream unframed; parameters already written stay in the reply.
		setStatus((short) 99, e.getMessage());
	    }
	}

	/*
	 * Write the status and error.
	 */
	out.writeParameter((short) 29556, status);

	if (clientData != null) {
	    out.writeParameter((short) 25444, clientData);
	}

	if (errorMessage != null) {
	    out.writeParameter((short) 25965, errorMessage);
	}
	out.writeEnd();
    }

    /**
     * Process the value of a parameter
     */
    public final void processParameter(short param, CommandInputStream in)
    throws Exception
    {
	// The length is read first so the value can be skipped whole, keeping the stream in step with
	// the next parameter code.
	int len = in.readDataLength();

	// Once a parameter has failed, later values are drained unread and the failing status is kept
	// for the response.
	if (status != 0) {
	    /*
	     * We already have failed on this command.  Discard the
	     * input and continue.
	     */
	    in.skipBytes(len);
	    return;
	}

	try {
	    processParameterValue(param, len, in);
	}
	catch (BytesReadOutOfMemoryError e) {
	    // Skip the bytes not yet read and record the failure.
	    in.skipBytes(len - e.getByteRead());
	    status = 666;
	    errorMessage = "Insufficient memory to allocate bytes of size " + len;
	}
	catch (OutOfMemoryError e) {
	    // A plain OutOfMemoryError gives no count of bytes consumed, so the full length is
	    // skipped.
	    in.skipBytes(len);
	    status = 666;
	    errorMessage = "Insufficient memory to allocate of size " + len;
	}
    }

    protected void processParameterValue(short param, int len, CommandInputStream in)
    throws Exception
    {
	Request request = getRequest();
	// The root of the parameter chain: subclasses handle their own codes first and pass the rest
	// here; any code unknown at this level is an error.
	switch (param) {
	case 25444:
	    clientData = in.readBytes(len);
	    if (request != null) {
		request.setClientData(clientData);
	    }
	    break;

        case 29795:
	    String clientType = in.readString(len);
	    if (request != null) {
		request.setClientType(clientType);
	    }
	    break;

	default:
	    throw new CommandException("Unknown parameter " + param + " (0x" + Integer.toHexString(param) + ")");
	}
    }

    /**
     * Redefine this to add fields to the response.
     */
    protected Response processResponse(CommandOutputStream out)
    throws Exception
    {
	return new DaemonResponse();
    }

    /**
     * Shared by commands whose result carries login data. The link and expiry are written only
     * when present (expiry of 0 or more); both credential values are always written, the warning
     * as 1 or 0.
     */
    protected void processLoginResponse(LoginResponse response, CommandOutputStream out)
    throws Exception
    {
	String link = response.getLink();
	if (link != null) {
	    out.writeParameter((short) 27755, link);
	}

	long suspensionExpiry = response.getSuspensionExpiry();
	if (suspensionExpiry >= 0) {
	    out.writeParameter((short) 29541, suspensionExpiry);
	}	
	
	int credentialsExpiredWarning = response.getCredentialsExpiredWarning() ? 1 : 0;
	int credentialsExpiredDays = response.getCredentialsExpiredDays();
	out.writeParameter((short) 30565, credentialsExpiredWarning);
	out.writeParameter((short) 30564, credentialsExpiredDays);	
    }
}
