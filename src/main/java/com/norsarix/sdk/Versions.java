package com.norsarix.sdk;

import com.norsarix.util.Version;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The SDK's version, build number and build time, as the build wrote them to version.properties.
 */
public class Versions
{
    /**
     * Properties are loaded once, when the class initialises, from version.properties in this
     * class's package.
     */
    public static final String Ident = "$Id: Versions.java,v 1.1 2026-12-12 pxdaemon Exp $";

    private static final Properties build = new Properties();

    static {
	try {
	    InputStream in = Versions.class.getResourceAsStream("version.properties");
	    build.load(in);
	    in.close();
	}
	catch (Exception e) {
	    // A missing or unreadable resource stops the class from loading; with no file,
	    // getResourceAsStream gives null and load throws.
	    throw new ExceptionInInitializerError(e);
	}
    }

    public static Version getPostXSDKVersion() {
	return new Version(build.getProperty("version"));
    }

    /**
     * Returns the version, with the build number and time when details is true.
     */
    public static String getPostXSDKVersion(boolean details) {
	String version = build.getProperty("version");
	return details ? version + " (build " + getBuildNumber() + ", " + build.getProperty("buildTime") + ")" : version;
    }

    /**
     * Returns the release engineering build number, which may be empty.
     */
    public static String getRelengBuildNumber() {
	return build.getProperty("relengBuildNumber");
    }

    public static int getBuildNumber() {
	// Throws NumberFormatException when buildNumber is absent or not an integer;
	// getPostXSDKVersion(true) calls this too.
	return Integer.parseInt(build.getProperty("buildNumber"));
    }

    public static Date getBuildTime() {
	try {
	    // The trailing Z is a literal, so the zone is set to UTC explicitly.
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    format.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return format.parse(build.getProperty("buildTime"));
	}
	catch (java.text.ParseException e) {
	    // The epoch stands for a build time that can't be parsed.
	    return new Date(0);
	}
    }
}
