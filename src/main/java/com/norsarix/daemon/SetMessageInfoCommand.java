/*
 * Collects message settings from command parameters into a LocalSetMessageInformation delegate,
 * then applies them when the response is built. The getMessageAction, getCommandCode,
 * processParameterValue and processResponse overrides are the hooks that AbstractMessageCommand
 * uses. Parameters arrive first, then processResponse runs, and it returns the
 * SetInformationResponse from the delegate after login handling.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.message.MessageAction;
import com.norsarix.sdk.message.SetInformationResponse;
import com.norsarix.sdk.message.local.LocalRecipientInformation;
import com.norsarix.sdk.message.local.LocalSetMessageInformation;

/**
 * Sets a message's information.
 *
 */
class SetMessageInfoCommand extends AbstractMessageCommand {
    @SuppressWarnings("unused")
    public static final String Ident = "$Id: SetMessageInfoCommand.java,v 1.13 2013-08-07 17:43:27 devuser2 Exp $";

    /**
     * One delegate per command object; RequestThread builds a new command object for each command
     * code it reads.
     */
    private LocalSetMessageInformation delegate = null;

    /**
     * Creates a new SetMessageInfoCommand.
     * @param protocolVersion of connection
     */
    public SetMessageInfoCommand(short protocolVersion) {
        super(protocolVersion);
        delegate = new LocalSetMessageInformation();
    }

    /**
     * {@inheritDoc}
     */
    @Override protected MessageAction getMessageAction() {
        return delegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected short getCommandCode() {
        // Matches the code RequestThread maps to this class.
        return 21321;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void processParameterValue(short param, int len, CommandInputStream in) throws Exception {
        switch (param) {
            case 29549:
                delegate.setStatusMessage(in.readString(len));
                break;

            case 29807:
                // Called once for each occurrence of this parameter, so a request can name several
                // recipients.
                delegate.addRecipient(in.readString(len));
                break;

            case 25956:
                // The length is ignored here; the value is read as a fixed-size long.
                delegate.setExpiryDate(in.readLong());
                break;

            case 27763:
                delegate.setLockStatus(in.readBoolean());
                break;

            case 29289:
                // The map is read using the parameter length, and each occurrence adds one
                // recipient information entry.
                delegate.addRecipientInformation(new LocalRecipientInformation(in.readMap(len)));
                break;

            default:
                // Any code not handled above is passed on to the superclass.
                super.processParameterValue(param, len, in);
                break;
        }
    }

    /** {@inheritDoc} */
    @Override protected Response processResponse(CommandOutputStream out) throws Exception {
        SetInformationResponse response = delegate.setMessageInformation();
        // The response goes through processLoginResponse together with the output stream before it
        // is returned.
        processLoginResponse(response, out);

        return response;
    }
}
