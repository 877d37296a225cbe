package com.norsarix.util;

/**
 * Names under which the service is presented to users.
 */
public class NotificationBranding
{
    public static final String Ident = "$Id: NotificationBranding.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public static String getServiceName() {
	return "Envelope Builder";
    }
}
