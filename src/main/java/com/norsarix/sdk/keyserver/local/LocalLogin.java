/*
 * Sends the user and password to the key server's "login" operation with post. It wraps the raw
 * reply and the client data in a LocalLoginSession, whose session value later requests can carry.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.LoginSession;

/**
 * Logs a user in at the key server.
 */
public class LocalLogin extends LocalRequest
{
    public static final String Ident = "$Id: LocalLogin.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setUser(String user) { params.put("user", user); }
    public void setPassword(String password) { params.put("password", password); }

    public LoginSession authenticate() {
	return new LocalLoginSession(getClientData(), post("login"));
    }
}
