package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.keyserver.LoginSession;

import java.util.Collections;
import java.util.Map;

/**
 * A login session: the key server's login answer, or the session data a client sends back.
 */
public class LocalLoginSession extends LocalResponse implements LoginSession
{
    public static final String Ident = "$Id: LocalLoginSession.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * For session data a client sends back; it has no client data.
     */
    public LocalLoginSession(Map data) {
	super(null, data);
    }

    public LocalLoginSession(byte[] clientData, Map reply) {
	super(clientData, reply);
    }

    /**
     * Returns the session data, or null when there is no session.
     */
    public Map getData() {
	String session = get("session");
	// Only the session field is carried on. Other reply fields stay out of the data.
	return session == null ? null : Collections.singletonMap("session", session);
    }
}
