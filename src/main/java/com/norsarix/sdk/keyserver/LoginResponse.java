package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * A response that carries the login fields of the key server.
 */
public interface LoginResponse extends Response
{
    public static final String Ident = "$Id: LoginResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

    String getLink();
    long getSuspensionExpiry();
    boolean getCredentialsExpiredWarning();
    int getCredentialsExpiredDays();
}
