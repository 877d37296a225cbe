package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;

/**
 * A BCE configuration signed by the key server.
 */
public interface SignBceConfigResponse extends Response
{
    public static final String Ident = "$Id: SignBceConfigResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

    String getBceConfigXmlSigned();
}
