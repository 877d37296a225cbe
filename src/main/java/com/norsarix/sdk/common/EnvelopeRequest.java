/*
 * Declares the three ways a request receives its envelope configuration: a file name, a map of
 * entries, or properties text.
 */
package com.norsarix.sdk.common;

import java.util.Map;

/**
 * A request that takes the envelope configuration.
 */
public interface EnvelopeRequest extends Request
{
    public static final String Ident = "$Id: EnvelopeRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    void setEnvelopeConfigFile(String file);
    void addEnvelopeConfig(Map config);
    void setEnvelopeConfigContent(String content);
}
