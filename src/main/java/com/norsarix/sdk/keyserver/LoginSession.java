package com.norsarix.sdk.keyserver;

import java.util.Map;

/**
 * A login session; its data is sent back to run later requests in it.
 */
public interface LoginSession extends LoginResponse
{
    public static final String Ident = "$Id: LoginSession.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * LocalLoginSession gives null here when the reply holds no session.
     */
    Map getData();
}
