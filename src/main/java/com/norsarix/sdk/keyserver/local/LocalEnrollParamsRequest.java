/*
 * Puts the address and locale into the inherited params map under "emailAddress" and "locale",
 * then sends them with the key server's "enrollParams" operation.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;

/**
 * Gets the enrollment parameters of an address in a locale.
 */
public class LocalEnrollParamsRequest extends LocalRequest
{
    public static final String Ident = "$Id: LocalEnrollParamsRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setEmailAddress(String address) { params.put("emailAddress", address); }
    public void setUserLocale(String locale) { params.put("locale", locale); }

    public EnrollParamsResponse getEnrollParams() {
	return call("enrollParams");
    }
}
