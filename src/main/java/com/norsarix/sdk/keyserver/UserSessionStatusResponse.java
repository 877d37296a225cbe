package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * Whether a user's SAML response or login session verifies.
 */
public interface UserSessionStatusResponse extends Response
{
    public static final String Ident = "$Id: UserSessionStatusResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

    boolean getVerificationResult();
}
