package com.norsarix.sdk.io.command;

import java.util.HashMap;
import java.util.Map;

/**
 * The command codes of the protocol and their names.
 */
public class CommandCodes
{
    public static final String Ident = "$Id: CommandCodes.java,v 1.1 2026-12-12 pxdaemon Exp $";

    private static final Map names = new HashMap();

    static {
	// Pairs of a decimal code and its name. Each code must fit in a short, or Short.valueOf throws
	// and the class fails to load.
	String[] list = {
	    "0", "NOP", "21332", "STATUS", "19532", "LOGLEVEL", "21316", "STOP", "19539", "LOGIN",
	    "19286", "KEYSERVER VERSION", "17744", "ENROLL PARAMS", "17749", "ENROLL USER",
	    "16713", "USER AUTH INFO", "16725", "USER SESSION STATUS", "16715", "ACTIVATE",
	    "21314", "SIGN BCE CONFIG", "22082", "VERIFY BCE CONFIG", "22083", "VERIFY CONFIGURATION",
	    "19540", "LOCALIZED TEXT", "16965", "BUILD", "17477", "DECRYPT",
	    "19785", "GET MESSAGE INFO", "21321", "SET MESSAGE INFO"
	};
	for (int i = 0; i < list.length; i += 2) {
	    names.put(Short.valueOf(list[i]), list[i + 1]);
	}
    }

    /**
     * Returns the name of a command code, or null if the code names no command.
     */
    public static String toString(short code) {
	// Keys are Short, so the value must be boxed as a Short to be found.
	return (String) names.get(new Short(code));
    }
}
