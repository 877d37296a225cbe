/*
 * Declares what decrypting an envelope yields: the message parts, message identity and
 * sensitivity, addresses and subject, and the key server's and envelope configuration's data,
 * along with LoginResponse's fields.
 */
package com.norsarix.sdk.envelope;

import com.norsarix.sdk.keyserver.LoginResponse;
import java.util.Map;

/**
 * A decrypted envelope.
 */
public interface Payload extends LoginResponse
{
    public static final String Ident = "$Id: Payload.java,v 1.1 2026-12-12 pxdaemon Exp $";

    TOC[] getData();
    String getMessageID();
    int getMessageSensitivity();
    Map getKeyServerResponse();
    String getKeyServerURL();
    String getEnrollUUID();
    Map getEnvelopeConfig();
    String getFrom();
    String getSubject();
    String[] getToRecipients();
    String[] getCCRecipients();
}
