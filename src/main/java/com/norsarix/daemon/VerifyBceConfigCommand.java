/*
 * Reads a BCE configuration XML and a user email into a LocalVerifyBceConfigRequest, then asks it
 * to verify the signature. processResponse writes no parameters of its own; the
 * VerifyBceConfigResponse is only returned to the caller. The parameter codes match
 * SignBceConfigCommand, so the same XML and email can be sent to either command.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.VerifyBceConfigResponse;
import com.norsarix.sdk.keyserver.local.LocalVerifyBceConfigRequest;

/**
 * BCE configuration file signature verification result.
 *
 */
class VerifyBceConfigCommand extends AbstractEnvelopeCommand {

    @SuppressWarnings("unused")
    public static final String Ident = "$Id: VerifyBceConfigCommand.java,v 1.0 2016/10/10 07:33:00 devuser1 Exp $";

    private LocalVerifyBceConfigRequest delegate = new LocalVerifyBceConfigRequest();

    /**
     * Creates a new command.
     * @param protocolVersion of connection
     */
    public VerifyBceConfigCommand(short protocolVersion) {
        super(protocolVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void processParameterValue(short param, int len, CommandInputStream in) throws Exception {
        switch (param) {
            case 25464:
                delegate.setBceConfigXml(in.readString(len));
                break;
            case 26221:
                delegate.setUserEmail(in.readString(len));
                break;
            default:
                // Any other parameter code goes to AbstractEnvelopeCommand.
                super.processParameterValue(param, len, in);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override protected EnvelopeRequest getEnvelopeRequest() {
        return delegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected short getCommandCode() {
        return 22082;
    }

    /** {@inheritDoc} */
    @Override
    protected Response processResponse(CommandOutputStream out) throws Exception {
        // Nothing is written to out here; any outcome the client sees depends on how the caller
        // handles the returned response.
        VerifyBceConfigResponse verifyResponse = delegate.verify();
        return verifyResponse;
    }

}
