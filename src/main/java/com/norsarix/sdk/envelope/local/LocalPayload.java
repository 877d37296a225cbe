/*
 * Holds the result of LocalEnvelopeDecrypter.decrypt, which sits in the same package and fills
 * these package-private fields directly. Outcomes are reported through the inherited map: fail
 * writes a status and message, and setKeyServerResponse copies the key server's reply over it.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;

import java.util.Map;

/**
 * A decrypted envelope; its status and login fields are the key server's, when it was asked.
 */
public class LocalPayload extends LocalResponse implements Payload
{
    public static final String Ident = "$Id: LocalPayload.java,v 1.1 2026-12-12 pxdaemon Exp $";

    TOC[] data = null;
    String messageID = null;
    int messageSensitivity = 0;
    Map keyServerResponse = null;
    String keyServerURL = null;
    String enrollUUID = null;
    Map envelopeConfig = null;
    String from = null;
    String subject = null;
    String[] toRecipients = null;
    String[] ccRecipients = null;

    LocalPayload(byte[] clientData, Map map) {
	super(clientData, map);
    }

    /**
     * Stores the status as a decimal string, so 92 becomes "92", and returns this so a caller can
     * return the failure in one step.
     */
    LocalPayload fail(int status, String message) {
	map.put("status", String.valueOf(status));
	map.put("errorMessage", message);
	return this;
    }

    /**
     * Copying every reply entry over the map makes the key server's status and error the payload's
     * own; enrollUUID is read from the same reply.
     */
    void setKeyServerResponse(Map reply) {
	map.putAll(reply);
	keyServerResponse = reply;
	enrollUUID = (String) reply.get("enrollUUID");
    }

    public TOC[] getData() { return data; }
    public String getMessageID() { return messageID; }
    public int getMessageSensitivity() { return messageSensitivity; }
    public Map getKeyServerResponse() { return keyServerResponse; }
    public String getKeyServerURL() { return keyServerURL; }
    public String getEnrollUUID() { return enrollUUID; }
    public Map getEnvelopeConfig() { return envelopeConfig; }
    public String getFrom() { return from; }
    public String getSubject() { return subject; }
    public String[] getToRecipients() { return toRecipients; }
    public String[] getCCRecipients() { return ccRecipients; }
}
