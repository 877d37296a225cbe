package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * The result of verifying a signed BCE configuration.
 */
public interface VerifyBceConfigResponse extends Response
{
    /**
     * This declares nothing beyond Response.
     */
    public static final String Ident = "$Id: VerifyBceConfigResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

}
