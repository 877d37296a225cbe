/*
 * Exposes the checked envelope configuration as a map from property name to value.
 */
package com.norsarix.sdk.common;

import java.util.Map;

/**
 * The checked configuration's properties.
 */
public interface VerifyConfigurationResponse extends Response
{
    public static final String Ident = "$Id: VerifyConfigurationResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

    Map getConfigProperties();
}
