/*
 * Exposes one locale's notification body, in HTML and plain text, with the locales that have
 * texts.
 */
package com.norsarix.sdk.common;

/**
 * Notification text of a locale.
 */
public interface LocalizedText extends Response
{
    public static final String Ident = "$Id: LocalizedText.java,v 1.1 2026-12-12 pxdaemon Exp $";

    String[] getSupportedLocales();
    String getMessageBodyHTML();
    String getMessageBodyText();
}
