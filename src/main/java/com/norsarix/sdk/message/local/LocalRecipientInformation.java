/*
 * Wraps a caller's raw property map, stored and returned as the same reference without copying, so
 * later changes to that map show through getProperties.
 */
package com.norsarix.sdk.message.local;

import com.norsarix.sdk.message.RecipientInformation;

import java.util.Map;

/**
 * The properties of one recipient of a message.
 */
public class LocalRecipientInformation implements RecipientInformation
{
    public static final String Ident = "$Id: LocalRecipientInformation.java,v 1.1 2026-12-12 pxdaemon Exp $";

    private Map properties;

    public LocalRecipientInformation(Map properties) {
	this.properties = properties;
    }

    public Map getProperties() {
	return properties;
    }
}
