package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Request;
import com.norsarix.sdk.io.command.CommandInputStream;

/**
 * A class representing a command that processes only envelope
 * information. This class is only there to handle parameters that
 * can be in multiple commands.
 */
public abstract class AbstractEnvelopeCommand extends AbstractCommand
{
    public static final String Ident = "$Id: AbstractEnvelopeCommand.java,v 1.5 2014-04-16 03:39:24 jdoe Exp $";

    /**
     * Adds parameters about envelope configuration; every other code falls through to
     * AbstractCommand.
     */
    public AbstractEnvelopeCommand(short protocolVersion) {
	super(protocolVersion);
    }

    /**
     * Redefines method to return an EnvelopeRequest object.
     */
    protected final Request getRequest() {
	return getEnvelopeRequest();
    }

    /**
     * Returns the envelope request held by this command.
     */
    protected abstract EnvelopeRequest getEnvelopeRequest();

    protected void processParameterValue(short param, int len, CommandInputStream in)
    throws Exception
    {
	// Subclasses must return a non-null request here, because the cases below call it without a
	// check.
	EnvelopeRequest request = getEnvelopeRequest();
	switch (param) {
	case 25968:
	    request.setEnvelopeConfigFile(in.readString(len));
	    break;

	case 25955:
            // Each map parameter is added to the request, so several may arrive in one command.
            request.addEnvelopeConfig(in.readMap(len));
	    break;

        case 25972:
            request.setEnvelopeConfigContent(in.readString(len));
            break;

	default:
	    super.processParameterValue(param, len, in);
	    break;
	}
    }
}
