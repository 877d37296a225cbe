package com.norsarix.daemon;

import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.message.MessageAction;

/**
 * An abstract class representing a command to a the PostX postxd.
 * This command handles parameters provided to message actions. Only
 * those recognized by <i>this</i> class are processed. Any parameter
 * that is not understood is passed to the superclass.
 */
public abstract class AbstractMessageCommand extends AbstractLoginSessionCommand
{
    public static final String Ident = "$Id: AbstractMessageCommand.java,v 1.10 2014-07-29 00:41:58 jdoe Exp $";

    /**
     * Redefines method to return a MessageAction object.
     */
    protected final LoginSessionRequest getLoginSessionRequest() {
	return getMessageAction();
    }

    /**
     * Base constructor. Accepts a protocol version.
     * @param protocolVersion is the protocol version implemented.
     */
    public AbstractMessageCommand(short protocolVersion) {
	super(protocolVersion);
    }

    /**
     * Redefine this method to return the request object.
     */
    protected abstract MessageAction getMessageAction();

    /**
     * Redefines method to process parameters.
     */
    protected void processParameterValue(short param, int len, CommandInputStream in)
    throws Exception
    {
	// Must be non-null; every case below calls it directly.
	MessageAction request = getMessageAction();
	switch (param) {
	case 25459:
	    request.setEnvelopeCharset(in.readString(len));
	    break;

	case 26980:
	    request.setMessageID(in.readString(len));
	    break;

	case 26221:
	    request.setUsername(in.readString(len));
	    break;

	// A plain password and an already hashed one arrive under separate codes; both may be sent,
	// and each just sets the request.
	case 27513:
	    request.setPassword(in.readString(len));
	    break;

	case 29547:
	    request.setSHAedPassword(in.readBytes(len));
	    break;

	case 25966:
	    request.setEnvelope(in.readBytes(len));
	    break;

	default:
	    super.processParameterValue(param, len, in);
	    break;
	}
    }
}
