package com.norsarix.sdk.common;

import com.norsarix.sdk.keyserver.LoginSession;

/**
 * A request that may run in a login session.
 */
public interface LoginSessionRequest extends EnvelopeRequest
{
    public static final String Ident = "$Id: LoginSessionRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * The session's data is sent with each key server request; null sends none.
     */
    void setLoginSession(LoginSession session);
}
