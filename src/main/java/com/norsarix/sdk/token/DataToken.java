/*
 * Response type that activate returns, exposing a token string and a hash string.
 */
package com.norsarix.sdk.token;

import com.norsarix.sdk.common.Response;

/**
 * An activated account key.
 */
public interface DataToken extends Response
{
    public static final String Ident = "$Id: DataToken.java,v 1.1 2026-12-12 pxdaemon Exp $";

    String getToken();
    String getHash();
}
