/*
 * Gathers a BCE configuration XML and a user email from command parameters into a
 * LocalSignBceConfigRequest, then asks it to sign. The signed XML is written back under 25464, the
 * same parameter code used for the input XML. The signature response object is returned to the
 * caller of processResponse.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;
import com.norsarix.sdk.keyserver.local.LocalSignBceConfigRequest;

/**
 * Gets BCE configuration file signature response.
 *
 */
class SignBceConfigCommand extends AbstractEnvelopeCommand {

    @SuppressWarnings("unused")
    public static final String Ident = "$Id: SignBceConfigCommand.java,v 1.0 2016/10/10 07:33:00 devuser1 Exp $";

    private LocalSignBceConfigRequest delegate = new LocalSignBceConfigRequest();

    /**
     * Creates a new command.
     * @param protocolVersion of connection
     */
    public SignBceConfigCommand(short protocolVersion) {
        super(protocolVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void processParameterValue(short param, int len, CommandInputStream in) throws Exception {
        switch (param) {
            // VerifyBceConfigCommand reads the same two codes, 25464 and 26221, into the same
            // kinds of fields.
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
        return 21314;
    }

    /** {@inheritDoc} */
    @Override
    protected Response processResponse(CommandOutputStream out) throws Exception {
        SignBceConfigResponse signedConfig = delegate.sign();
        // The parameter code is reused for the signed output, so the client reads back its XML in
        // signed form.
        out.writeParameter((short) 25464, signedConfig.getBceConfigXmlSigned());
        return signedConfig;
    }

}
