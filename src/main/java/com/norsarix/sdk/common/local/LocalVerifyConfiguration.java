/*
 * Runs its checks in a fixed order and stops at the first failure, with status 1 to 5:
 * configuration directory, readable envelope configuration, keyServerURL set, a successful key
 * server version call, and finally a valid sender address. On success the response is the
 * request's own fields, with the configuration added under config.KEY.
 */
package com.norsarix.sdk.common.local;

import com.norsarix.sdk.common.VerifyConfiguration;
import com.norsarix.sdk.common.VerifyConfigurationResponse;

import java.io.File;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

/**
 * Checks the configuration directory, the envelope configuration, the key server and the
 * sender's address, and answers the configuration's properties.
 */
public class LocalVerifyConfiguration extends LocalRequest implements VerifyConfiguration
{
    public static final String Ident = "$Id: LocalVerifyConfiguration.java,v 1.1 2026-12-12 pxdaemon Exp $";

    private String from = null;

    public void setFrom(String from) {
	this.from = from;
    }

    public VerifyConfigurationResponse verify() {
	String dir = LocalConfig.getConfigPath();
	if (dir == null || !new File(dir).isDirectory()) {
	    return fail(1, "Configuration directory " + dir + " not found");
	}
	Properties config;
	try {
	    config = getConfig();
	}
	catch (Exception e) {
	    return fail(2, "Envelope configuration can't be read: " + e.getMessage());
	}
	if (config.getProperty("keyServerURL") == null) {
	    return fail(3, "keyServerURL is not set");
	}
	// The version operation serves as a reachability probe; a failed HTTP exchange comes back as
	// status 90 in reply and is reported here as status 4 with its message.
	Properties reply = post("version");
	if (!"0".equals(reply.getProperty("status"))) {
	    return fail(4, reply.getProperty("errorMessage"));
	}
	try {
	    // Strict parsing followed by validate(); any exception from either gives status 5.
	    new InternetAddress(from, true).validate();
	}
	catch (Exception e) {
	    return fail(5, "Invalid sender address " + from);
	}
	putAll("config", config);
	return new LocalResponse(getClientData(), params);
    }
}
