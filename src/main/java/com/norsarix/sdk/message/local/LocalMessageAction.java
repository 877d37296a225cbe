package com.norsarix.sdk.message.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.envelope.local.LocalEnvelopeDecrypter;
import com.norsarix.sdk.message.MessageAction;

import java.util.Base64;

/**
 * Base of the requests about one message, named by its id or by its envelope.
 */
public class LocalMessageAction extends LocalRequest implements MessageAction
{
    public static final String Ident = "$Id: LocalMessageAction.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Used only when the message id is taken from the envelope.
     */
    private String charset = "UTF-8";
    private byte[] envelope = null;

    public void setEnvelopeCharset(String charset) { this.charset = charset; }
    public void setMessageID(String messageID) { params.put("messageId", messageID); }
    public void setUsername(String username) { params.put("user", username); }
    public void setPassword(String password) { params.put("password", password); }
    /**
     * Standard Base64 with padding.
     */
    public void setSHAedPassword(byte[] password) { params.put("passwordHash", Base64.getEncoder().encodeToString(password)); }
    public void setEnvelope(byte[] envelope) { this.envelope = envelope; }

    /**
     * Asks the key server, taking the message id from the envelope when none was given.
     */
    protected LocalResponse call(String operation) {
	// A message id set directly takes precedence; the envelope is parsed only without one.
	if (!params.containsKey("messageId") && envelope != null) {
	    try {
		params.put("messageId", LocalEnvelopeDecrypter.parse(envelope, charset).get("messageId"));
	    }
	    catch (Exception e) {
		// Same status 91 as LocalEnvelopeDecrypter for text that is not an envelope. The key
		// server is not asked.
		return fail(91, "Not an envelope: " + e.getMessage());
	    }
	}
	return super.call(operation);
    }
}
