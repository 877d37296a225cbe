package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.VerifyBceConfigResponse;

/**
 * Has the key server verify the signature of a BCE configuration XML for a user.
 */
public class LocalVerifyBceConfigRequest extends LocalRequest
{
    public static final String Ident = "$Id: LocalVerifyBceConfigRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setBceConfigXml(String xml) { params.put("bceConfigXml", xml); }
    /**
     * The user's address is sent under "emailAddress", as for signing.
     */
    public void setUserEmail(String address) { params.put("emailAddress", address); }

    public VerifyBceConfigResponse verify() {
	return call("verifyBceConfig");
    }
}
