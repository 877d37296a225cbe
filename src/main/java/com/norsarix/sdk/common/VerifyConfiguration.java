package com.norsarix.sdk.common;

/**
 * Checks the envelope configuration for a sender.
 */
public interface VerifyConfiguration extends EnvelopeRequest
{
    public static final String Ident = "$Id: VerifyConfiguration.java,v 1.1 2026-12-12 pxdaemon Exp $";

    void setFrom(String from);
    /**
     * Failures come back as a response with a nonzero status, not as an exception.
     */
    VerifyConfigurationResponse verify();
}
