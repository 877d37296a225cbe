package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.keyserver.local.LocalLoginSession;

/**
 * An abstract class representing a command to a the PostX postxd.
 * This command handles the login session parameter. Any parameter
 * that is not understood is passed to the superclass.
 */
public abstract class AbstractLoginSessionCommand extends AbstractEnvelopeCommand
{
    public static final String Ident = "$Id: AbstractLoginSessionCommand.java,v 1.4 2013-08-07 17:43:27 jdoe Exp $";

    /**
     * Redefines method to return a LoginSessionRequest object.
     */
    protected final EnvelopeRequest getEnvelopeRequest() {
	return getLoginSessionRequest();
    }

    /**
     * Base constructor. Accepts a protocol version.
     * @param protocolVersion is the protocol version implemented.
     */
    public AbstractLoginSessionCommand(short protocolVersion) {
	super(protocolVersion);
    }

    /**
     * Redefine this method to return the request object.
     */
    protected abstract LoginSessionRequest getLoginSessionRequest();

    /**
     * Redefines method to process parameters.
     */
    protected void processParameterValue(short param, int len, CommandInputStream in)
    throws Exception
    {
	// Subclasses must return a non-null request, as the login session case uses it without a
	// check.
	LoginSessionRequest request = getLoginSessionRequest();
	switch (param) {
	case 29548:
	    // A zero-length value explicitly clears the login session rather than parsing an empty
	    // map.
	    request.setLoginSession(len != 0 ? new LocalLoginSession(in.readMap(len)) : null);
	    break;

	default:
	    super.processParameterValue(param, len, in);
	    break;
	}
    }
}
