/*
 * Handles one command code: envelope bytes, charset, password, session key, recipient and a
 * preview-only flag are read into a LocalEnvelopeDecrypter. When the response is written, the
 * envelope is decrypted and the payload's parts, message details and keyserver data are emitted,
 * ending with the login fields from processLoginResponse. The key server URL is sent only from
 * protocol version 2 and the enroll UUID only from 7. Each TOC entry is written as a nested block
 * by Handler.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;
import com.norsarix.sdk.envelope.local.LocalEnvelopeDecrypter;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Handle DECRYPT commands.
 */
class DecryptEnvelopeCommand extends AbstractLoginSessionCommand
{
    public static final String Ident = "$Id: DecryptEnvelopeCommand.java,v 1.24.20.4 2016/04/25 17:19:07 asmith Exp $";

    /**
     * Created once in the constructor, so every run of this object uses the same decrypter.
     */
    private LocalEnvelopeDecrypter delegate;

    /**
     * Create the command. Allocates a Decrypt object for use in
     * subsequent processing.
     */
    public DecryptEnvelopeCommand(short protocolVersion) {
	super(protocolVersion);

	delegate = new LocalEnvelopeDecrypter();
    }

    /**
     * Redefines method to return the request object.
     */
    protected LoginSessionRequest getLoginSessionRequest() {
        return delegate;
    }

    /**
     * @return the command code for this object.
     */
    protected short getCommandCode() { return 17477; }

    /**
     * Redefines method to process parameters.
     */
    protected void processParameterValue(short param, int len, CommandInputStream in)
    throws Exception
    {
	// This class extends AbstractLoginSessionCommand, not AbstractMessageCommand, so it reads
	// charset, envelope and password itself; unmatched codes go to login-session, then envelope,
	// then base handling.
	switch (param) {
        case 25459:
            delegate.setEnvelopeCharset(in.readString(len));
            break;

	case 25966:
	    delegate.setEnvelope(in.readBytes(len));
	    break;

	case 27513:
	    delegate.setPassword(in.readString(len));
	    break;

	case 29547:
	    // The same code is read as a string session key here, whereas AbstractMessageCommand reads
	    // it as SHA password bytes; its meaning depends on the command.
	    delegate.setSessionKey(in.readString(len));
	    break;

        case 29807:
            delegate.setRecipient(in.readString(len));
            break;

	case 28783: // preview-only
	    delegate.setParseOnly(in.readBoolean());
	    break;

	default:
	    super.processParameterValue(param, len, in);
	    break;
	}
    }

    /**
     * Redefines method to write the Decrypt result.
     */
    protected Response processResponse(CommandOutputStream out)
    throws Exception
    {
	// Called only when status is still 0; if decrypt throws, sendResponse records status 99 with
	// the exception message.
	Payload payload = delegate.decrypt();
	TOC[] data = payload.getData();
	if (data != null) {
	    out.writeParameter((short) 25697, data, new Handler());
	}

	String msgId = payload.getMessageID();
	if (msgId != null) {
	    out.writeParameter((short) 26980, msgId);
	}

	// Written even when other fields are absent, unlike the null-checked fields around it.
	out.writeParameter((short) 28019, payload.getMessageSensitivity());

	Map keyServerResponse = payload.getKeyServerResponse();
	if (keyServerResponse != null) {
	    out.writeParameter((short) 27508, keyServerResponse);
	}

	String keyServerURL = payload.getKeyServerURL();
	if (keyServerURL != null && getProtocolVersion() >= 2) {
	    out.writeParameter((short) 27509, keyServerURL);
	}
	
	String enrollUUID = payload.getEnrollUUID();
	// Both conditions are needed: a null UUID or a client older than version 7 gets no field.
	if (enrollUUID != null && getProtocolVersion() >= 7) {
	    out.writeParameter((short) 30069, enrollUUID);
	}

	Map replyOptions = payload.getEnvelopeConfig();
	if (replyOptions != null) {
	    out.writeParameter((short) 25955, replyOptions);
	}

	String from = payload.getFrom();
	if (from != null) {
	    out.writeParameter((short) 26221, from);
	}

	String subject = payload.getSubject();
	if (subject != null) {
	    out.writeParameter((short) 29546, subject);
	}

	String[] toList = payload.getToRecipients();
	if (toList != null) {
	    out.writeParameter((short) 29810, toList);
	}

	String[] ccList = payload.getCCRecipients();
	if (ccList != null) {
	    out.writeParameter((short) 29795, ccList);
	}

	// Writes the link and suspension expiry only when present, and both credential-expiry fields
	// always.
	processLoginResponse(payload, out);

	// The payload's status, error and client data become the command's before the base class
	// writes them.
	return payload;
    }

    /**
     * Static because it needs no command state; each TOC becomes six fields in a fixed order, with
     * no null checks.
     */
    public static class Handler implements CommandOutputStream.Handler
    {
	public byte[] toByteArray(Object object) throws IOException
	{
	    TOC toc = (TOC)object;

	    ByteArrayOutputStream data = new ByteArrayOutputStream();
	    CommandOutputStream out = new CommandOutputStream(data);
	    out.writeParameter((short) 25697, toc.getData());
	    out.writeParameter((short) 26220, toc.getFlags());
	    out.writeParameter((short) 26222, toc.getFileName());
	    out.writeParameter((short) 28526, toc.getOrigFileName());
	    out.writeParameter((short) 29817, toc.getType());
	    out.writeParameter((short) 26211, toc.getEncoding());
	    return data.toByteArray();
	}
    }
}
