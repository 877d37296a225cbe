/*
 * Sends the email address and the SDK's assertion consumer URL, under "emailAddress" and
 * "sdkAssertionConsumerURL", to the key server's "userAuthInfo" operation.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;

/**
 * Gets the SAML settings of a user's domain.
 */
public class LocalUserAuthInfoRequest extends LocalRequest
{
    public static final String Ident = "$Id: LocalUserAuthInfoRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setEmailAddress(String address) { params.put("emailAddress", address); }
    public void setSdkAssertionConsumerURL(String url) { params.put("sdkAssertionConsumerURL", url); }

    public UserAuthInfoResponse getUserAuthInfo() {
	return call("userAuthInfo");
    }
}
