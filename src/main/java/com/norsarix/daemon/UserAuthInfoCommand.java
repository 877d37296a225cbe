/*
 * Reads an email address and an SDK assertion consumer URL into a LocalUserAuthInfoRequest, then
 * fetches that user's authentication settings. processResponse writes eleven parameters in a fixed
 * order: the SAML flag and version, identity provider URLs and identifier, assertion consumer
 * URLs, email attribute name, SSO enable date, SSO URL and HTML SAML response. It then returns the
 * UserAuthInfoResponse.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;
import com.norsarix.sdk.keyserver.local.LocalUserAuthInfoRequest;

/**
 * Gets user authentication configuration parameters.
 *
 */
class UserAuthInfoCommand extends AbstractEnvelopeCommand {

    @SuppressWarnings("unused")
    public static final String Ident = "$Id: UserAuthInfoCommand.java,v 1.0 2017/03/10 09:33:00 devuser1 Exp $";

    /**
     * Built with the command object and filled in by processParameterValue before processResponse
     * queries it.
     */
    private LocalUserAuthInfoRequest delegate = new LocalUserAuthInfoRequest();

    /**
     * Creates a new command.
     * @param protocolVersion of connection
     */
    public UserAuthInfoCommand(short protocolVersion) {
        super(protocolVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void processParameterValue(short param, int len, CommandInputStream in) throws Exception {
        switch (param) {
            case 25953:
                delegate.setEmailAddress(in.readString(len));
                break;
            case 25459:
                // Code 25459 is used both for this input and for the SDK assertion consumer URL in
                // the response.
                delegate.setSdkAssertionConsumerURL(in.readString(len));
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
        return 16713;
    }

    /** {@inheritDoc} */
    @Override
    protected Response processResponse(CommandOutputStream out) throws Exception {
        // Every parameter below comes from this single response object.
        UserAuthInfoResponse ssoInfo = delegate.getUserAuthInfo();

        out.writeParameter((short) 29557, ssoInfo.isSamlUser());
        out.writeParameter((short) 29558, ssoInfo.getSamlVersion());
        out.writeParameter((short) 28789, ssoInfo.getIdentityProviderURL());
        out.writeParameter((short) 28777, ssoInfo.getIdentityProviderIdentifier());
        out.writeParameter((short) 25461, ssoInfo.getAssertionConsumerURL());
        // Reuses the input parameter code, so the client sees this value under the same code it
        // sent.
        out.writeParameter((short) 25459, ssoInfo.getSdkAssertionConsumerURL());
        out.writeParameter((short) 27765, ssoInfo.getIdentityProviderLogoutURL());
        out.writeParameter((short) 25966, ssoInfo.getEmailAttributeName());
        out.writeParameter((short) 25956, ssoInfo.getSsoEnableDate());
        out.writeParameter((short) 28533, ssoInfo.getSsoURL());
        out.writeParameter((short) 26739, ssoInfo.getIdHtmlSamlResponse());

        return ssoInfo;
    }

}
