package com.norsarix.sdk.common;

/**
 * The result of a request: status 0 for success, else an error message.
 */
public interface Response
{
    public static final String Ident = "$Id: Response.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * 0 is success; any other value comes with an error message.
     */
    short getStatus();
    String getErrorMessage();
    byte[] getClientData();
}
