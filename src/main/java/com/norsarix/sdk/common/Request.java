package com.norsarix.sdk.common;

/**
 * A request to the SDK; the response's timing starts at start().
 */
public interface Request
{
    public static final String Ident = "$Id: Request.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Restarts the clock that the request's logged timing counts from.
     */
    void start();
    void setClientData(byte[] clientData);
    void setClientType(String clientType);
}
