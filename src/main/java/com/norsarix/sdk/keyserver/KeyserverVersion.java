/*
 * Declares the key server's version answer as one map of fields.
 */
package com.norsarix.sdk.keyserver;

import com.norsarix.sdk.common.Response;
import java.util.Map;

/**
 * The key server's version fields.
 */
public interface KeyserverVersion extends Response
{
    public static final String Ident = "$Id: KeyserverVersion.java,v 1.1 2026-12-12 pxdaemon Exp $";

    Map getMap();
}
