/*
 * Wraps a version string unchanged; toString returns exactly the text given to the constructor,
 * null included.
 */
package com.norsarix.util;

/**
 * A release version, such as 6.2.0.
 */
public class Version
{
    public static final String Ident = "$Id: Version.java,v 1.1 2026-12-12 pxdaemon Exp $";

    private String version;

    public Version(String version) {
	this.version = version;
    }

    public String toString() {
	return version;
    }
}
