package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;

/**
 * Has the key server sign a BCE configuration XML for a user.
 */
public class LocalSignBceConfigRequest extends LocalRequest
{
    public static final String Ident = "$Id: LocalSignBceConfigRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setBceConfigXml(String xml) { params.put("bceConfigXml", xml); }
    /**
     * The user's address is sent under "emailAddress", the key the other requests use.
     */
    public void setUserEmail(String address) { params.put("emailAddress", address); }

    public SignBceConfigResponse sign() {
	return call("signBceConfig");
    }
}
