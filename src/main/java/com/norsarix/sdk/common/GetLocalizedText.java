package com.norsarix.sdk.common;

/**
 * Asks for the notification text of the configured locale.
 */
public interface GetLocalizedText extends EnvelopeRequest
{
    public static final String Ident = "$Id: GetLocalizedText.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Throws IOException when the texts file can't be read.
     */
    LocalizedText getText() throws java.io.IOException;
}
