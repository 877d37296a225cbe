package com.norsarix.sdk.message;

import java.util.Map;

/**
 * The properties of one recipient of a message.
 */
public interface RecipientInformation
{
    public static final String Ident = "$Id: RecipientInformation.java,v 1.1 2026-12-12 pxdaemon Exp $";

    Map getProperties();
}
