package com.norsarix.sdk.envelope;

/**
 * One envelope and the recipients it is for.
 */
public interface LocalizedEnvelope
{
    public static final String Ident = "$Id: LocalizedEnvelope.java,v 1.1 2026-12-12 pxdaemon Exp $";

    String getLocale();
    String[] getRecipients();
    /**
     * The attachment's bytes; getContentType names their type and charset.
     */
    byte[] getEnvelope();
    String getContentType();
    String getMessageBodyHTML();
    String getMessageBodyText();
}
