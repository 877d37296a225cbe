/*
 * Handles one command code: the activation key and any account admin emails are read into a
 * LocalActivateKey, and other parameters are passed up to envelope and base handling. When the
 * response is written, the key is activated and the token and hash are emitted before the base
 * class writes the status.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.token.DataToken;
import com.norsarix.sdk.token.local.LocalActivateKey;

/**
 * Handle ACTIVATE commands.
 */
class ActivateKeyCommand extends AbstractEnvelopeCommand
{
    public static final String Ident = "$Id: ActivateKeyCommand.java,v 1.12 2013-08-07 17:43:27 jdoe Exp $";

    /**
     * Created once with the command object, so every run of this object fills and activates the
     * same instance.
     */
    private LocalActivateKey delegate = new LocalActivateKey();

    /**
     * Create the command.
     */
    public ActivateKeyCommand(short protocolVersion)
	throws Exception {
	super(protocolVersion);
    }

    /**
     * Redefines method to return the request object.
     */
    protected EnvelopeRequest getEnvelopeRequest() {
        return delegate;
    }

    /**
     * @return the command code for this object.
     */
    protected short getCommandCode() { return 16715; }

    /**
     * Redefines method to process parameters.
     */
    protected void processParameterValue(short param, int len, CommandInputStream in)
    throws Exception
    {
	// Codes not matched here go to AbstractEnvelopeCommand, then AbstractCommand, which throws
	// CommandException for unknown codes; processParameter does not catch it, so the command
	// fails.
	switch (param) {
	case 24939:
	    delegate.setActivationKey(in.readString(len));
	    break;

	case 25953:
	    delegate.addAccountAdminEmail(in.readString(len));
	    break;

	default:
	    super.processParameterValue(param, len, in);
	    break;
	}
    }

    /**
     * Redefines method to write the activation result.
     */
    protected Response processResponse(CommandOutputStream out)
    throws Exception
    {
        // Reached only when no parameter left a non-zero status. If activate throws, sendResponse
        // sets status 99 with its message, and the status written is that one.
        DataToken token = delegate.activate();

	String keyserverToken = token.getToken();
	if (keyserverToken != null) {
	    out.writeParameter((short) 29803, keyserverToken);
	}

	String hash = token.getHash();
	if (hash != null) {
	    out.writeParameter((short) 26721, hash);
	}

	// The token's status, error message and client data replace the command's own before the base
	// class writes them.
	return token;
    }
}
