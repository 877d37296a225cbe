/*
 * Checks the configuration through a LocalVerifyConfiguration delegate and returns its response.
 * The only parameter accepted here is 26221, passed to setFrom; any other code goes to
 * AbstractEnvelopeCommand. If verification yields configuration properties, they are written as
 * one map parameter under 25955.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.common.VerifyConfiguration;
import com.norsarix.sdk.common.VerifyConfigurationResponse;
import com.norsarix.sdk.common.local.LocalVerifyConfiguration;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;

import java.util.Map;

/**
 * Checks environment configuration and returns the configuration
 * properties, if any.
 *
 */
class VerifyConfigurationCommand extends AbstractEnvelopeCommand {
    @SuppressWarnings("unused")
    public static final String Ident = "$Id: VerifyConfigurationCommand.java,v 1.4 2014-04-14 02:25:28 devuser2 Exp $";

    /**
     * Typed as the VerifyConfiguration interface, so only the verify and setFrom calls on it are
     * used.
     */
    private VerifyConfiguration delegate = new LocalVerifyConfiguration();

    /**
     * Creates a new command.
     * @param protocolVersion of connection
     */
    public VerifyConfigurationCommand(short protocolVersion) {
        super(protocolVersion);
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
        return 22083;
    }

    /** {@inheritDoc} */
    @Override protected Response processResponse(CommandOutputStream out) throws Exception {
        VerifyConfigurationResponse response = delegate.verify();
        Map envelopeConfig = response.getConfigProperties();

        // A null map writes nothing, so the client may get no 25955 parameter at all rather than
        // an empty map.
        if (envelopeConfig != null) {
            out.writeParameter((short) 25955, envelopeConfig);
        }

        return response;
    }

    /** {@inheritDoc} */
    @Override protected void processParameterValue(short param, int len, CommandInputStream in) throws Exception {
        switch (param) {
            case 26221:
                delegate.setFrom(in.readString(len));
                break;

            default:
                // Codes other than 26221 go to AbstractEnvelopeCommand.
                super.processParameterValue(param, len, in);
                break;
        }
    }
}
