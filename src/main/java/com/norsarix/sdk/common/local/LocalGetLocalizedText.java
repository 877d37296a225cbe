/*
 * Reads the configured locale, en by default, and loads that locale's text file as the response's
 * fields. A locale without a text file answers status 1 with an error message instead.
 */
package com.norsarix.sdk.common.local;

import com.norsarix.sdk.common.GetLocalizedText;
import com.norsarix.sdk.common.LocalizedText;

import java.io.IOException;
import java.util.Properties;

/**
 * Gets the notification text of the envelope configuration's locale.
 */
public class LocalGetLocalizedText extends LocalRequest implements GetLocalizedText
{
    public static final String Ident = "$Id: LocalGetLocalizedText.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public LocalizedText getText() throws IOException {
	String locale = getConfig().getProperty("locale", "en");
	Properties texts = LocalConfig.getTexts(locale);
	if (texts == null) {
	    return fail(1, "No notification text for locale " + locale);
	}
	// Stored as one comma separated field so that LocalResponse.getSupportedLocales() can split it
	// back into an array.
	texts.setProperty("supportedLocales", String.join(",", LocalConfig.getLocales()));
	return new LocalResponse(getClientData(), texts);
    }
}
