/*
 * Builds an activation request: the key goes into params under activationKey, each admin address
 * is appended to adminEmails, and activate passes the action name activate to call, which returns
 * a DataToken.
 */
package com.norsarix.sdk.token.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.token.DataToken;

/**
 * Activates an account key for one of its admin addresses.
 */
public class LocalActivateKey extends LocalRequest
{
    public static final String Ident = "$Id: LocalActivateKey.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setActivationKey(String key) { params.put("activationKey", key); }

    public void addAccountAdminEmail(String address) { add("adminEmails", address); }

    public DataToken activate() {
	return call("activate");
    }
}
