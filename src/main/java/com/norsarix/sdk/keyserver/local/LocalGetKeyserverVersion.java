/*
 * Asks the key server for its version with the "version" operation and sends no parameters of its
 * own.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.KeyserverVersion;

/**
 * Gets the version of the key server.
 */
public class LocalGetKeyserverVersion extends LocalRequest
{
    public static final String Ident = "$Id: LocalGetKeyserverVersion.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public KeyserverVersion getKeyserverVersion() {
	return call("version");
    }
}
