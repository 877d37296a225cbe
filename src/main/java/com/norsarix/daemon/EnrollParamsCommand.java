/*
 * Handles one command code: the email address and user locale are read into a
 * LocalEnrollParamsRequest, and other parameters go to envelope and base handling. When the
 * response is written, the enrollment parameters are fetched and six fields are written in a fixed
 * order.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;
import com.norsarix.sdk.keyserver.local.LocalEnrollParamsRequest;

class EnrollParamsCommand extends AbstractEnvelopeCommand
{
    public static final String Ident = "$Id: EnrollParamsCommand.java,v 1.1.2.2 2016/03/22 07:33:00 asmith Exp $";

    private LocalEnrollParamsRequest delegate = new LocalEnrollParamsRequest();

    /**
     * Create the command.
     */
    public EnrollParamsCommand(short protocolVersion)
    {
	super(protocolVersion);
    }

    protected void processParameterValue(short param, int len, CommandInputStream in)
    throws Exception
    {
	// Code 25953 sets the single email address here, whereas ActivateKeyCommand adds an account
	// admin email for the same code.
	switch (param) {
        case 25953:
        {
	    delegate.setEmailAddress(in.readString(len));
            break;
        }

        case 30060:
        {
	    delegate.setUserLocale(in.readString(len));
	    break;
        }

	default:
	    super.processParameterValue(param, len, in);
	    break;
	}
    }
    
    /**
     * Redefines method to return the request object.
     */
    protected EnvelopeRequest getEnvelopeRequest() {
        return delegate;
    }

    /**
     * Returns command code
     */
    protected short getCommandCode() { return 17744; }

    /**
     * Redefines method to write the enrollment parameters.
     */
    protected Response processResponse(CommandOutputStream out)
    throws Exception
    {
        // Called only when no parameter set a non-zero status; an exception here becomes status 99
        // with its message in sendResponse.
        EnrollParamsResponse enrollParams = delegate.getEnrollParams();
	// All six fields are written without null checks, so any value getEnrollParams leaves unset is
	// passed to writeParameter as it is.
	out.writeParameter((short) 29557, enrollParams.isSamlUser());
	out.writeParameter((short) 28533, enrollParams.isOneClickUser());
	out.writeParameter((short) 29038, enrollParams.getSecurityQuestionsNumber());
	out.writeParameter((short) 29029, enrollParams.isSecurityQuestionsEditable());
	out.writeParameter((short) 24940, enrollParams.getAvailableLocales());
        out.writeParameter((short) 29553, enrollParams.getSecurityQuestions());
        // Its status and error message replace the command's before the base class writes them.
        return enrollParams;
    }
}
