/*
 * Asks the key server's "userSessionStatus" operation whether a user's session verifies, sending
 * the address and, if it was set, the SAML response. Implementing LoginSessionRequest lets the
 * request also carry a login session.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.UserSessionStatusResponse;

/**
 * Verifies a user's SAML response, or else the login session, at the key server.
 */
public class LocalUserSessionStatusRequest extends LocalRequest implements LoginSessionRequest
{
    public static final String Ident = "$Id: LocalUserSessionStatusRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setEmailAddress(String address) { params.put("emailAddress", address); }
    public void setSamlResponse(String response) { params.put("samlResponse", response); }

    public UserSessionStatusResponse getUserSessionStatus() {
	return call("userSessionStatus");
    }
}
