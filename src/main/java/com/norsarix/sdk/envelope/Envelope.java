package com.norsarix.sdk.envelope;

import com.norsarix.sdk.common.Response;

/**
 * A built envelope; with localized envelopes, one for each recipient locale.
 */
public interface Envelope extends Response, LocalizedEnvelope
{
    public static final String Ident = "$Id: Envelope.java,v 1.1 2026-12-12 pxdaemon Exp $";

    String getMessageID();
    String getAttachmentName();
    /**
     * Null unless localized envelopes were asked for; the envelope itself is the one for the
     * configured locale.
     */
    LocalizedEnvelope[] getEnvelopes();
}
