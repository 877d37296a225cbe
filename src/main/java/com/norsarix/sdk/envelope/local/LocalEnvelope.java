/*
 * Holds LocalEnvelopeBuilder's result, which the builder writes straight into these
 * package-private fields. The same class serves as the outer envelope and as each localized
 * envelope; for a localized envelope, envelopes stays null.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.LocalizedEnvelope;

/**
 * A built envelope, or one of its localized envelopes.
 */
public class LocalEnvelope implements Envelope
{
    public static final String Ident = "$Id: LocalEnvelope.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * 0 unless the builder's fail sets an error status.
     */
    short status = 0;
    String errorMessage = null;
    byte[] clientData = null;
    String messageID = null;
    String attachmentName = null;
    String locale = null;
    String[] recipients = null;
    byte[] envelope = null;
    /**
     * Matches the UTF-8 HTML attachment that the builder puts in envelope.
     */
    String contentType = "text/html; charset=UTF-8";
    String messageBodyHTML = null;
    String messageBodyText = null;
    /**
     * Set only when localized envelopes were requested, with one entry per locale group; otherwise
     * null.
     */
    LocalizedEnvelope[] envelopes = null;

    public short getStatus() { return status; }
    public String getErrorMessage() { return errorMessage; }
    public byte[] getClientData() { return clientData; }
    public String getMessageID() { return messageID; }
    public String getAttachmentName() { return attachmentName; }
    public String getLocale() { return locale; }
    public String[] getRecipients() { return recipients; }
    public byte[] getEnvelope() { return envelope; }
    public String getContentType() { return contentType; }
    public String getMessageBodyHTML() { return messageBodyHTML; }
    public String getMessageBodyText() { return messageBodyText; }
    public LocalizedEnvelope[] getEnvelopes() { return envelopes; }
}
