package com.norsarix.sdk.message;

import com.norsarix.sdk.keyserver.LoginResponse;

/**
 * The result of setting message information.
 */
public interface SetInformationResponse extends LoginResponse
{
    /**
     * This declares nothing beyond LoginResponse.
     */
    public static final String Ident = "$Id: SetInformationResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

}
