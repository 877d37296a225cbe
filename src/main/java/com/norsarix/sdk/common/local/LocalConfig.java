package com.norsarix.sdk.common.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The configuration directory: log4j.properties, the base envelope configuration and the
 * notification texts of each locale (text_LOCALE.properties).
 */
public class LocalConfig
{
    public static final String Ident = "$Id: LocalConfig.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Null until set; relative names are then taken from the working directory, and no locale has
     * texts.
     */
    private static String configPath = null;

    /**
     * Configures log4j from the directory's log4j.properties; without one, logs to the console
     * at ERROR. The directory may be missing or null.
     */
    public static void configureLogging(String dir) {
	// With dir null, a log4j.properties in the working directory is not read.
	File file = new File(dir == null ? "." : dir, "log4j.properties");
	if (dir != null && file.isFile()) {
	    PropertyConfigurator.configure(file.getPath());
	}
	else {
	    BasicConfigurator.configure();
	    // BasicConfigurator logs to the console; raising the root level leaves only errors.
	    Logger.getRootLogger().setLevel(Level.ERROR);
	}
    }

    public static void setConfigPath(String dir) {
	configPath = dir;
    }

    public static String getConfigPath() {
	return configPath;
    }

    /**
     * Loads a properties file; a relative name is taken in the configuration directory.
     */
    public static Properties load(Properties props, String name) throws IOException {
	File file = new File(name);
	// Absolute names are used as they are.
	if (!file.isAbsolute() && configPath != null) {
	    file = new File(configPath, name);
	}
	// A missing file throws FileNotFoundException; the stream is closed even when load fails.
	InputStream in = new FileInputStream(file);
	try {
	    props.load(in);
	}
	finally {
	    in.close();
	}
	return props;
    }

    /**
     * Returns the notification texts of a locale, or null if it has none.
     */
    public static Properties getTexts(String locale) throws IOException {
	String name = "text_" + locale + ".properties";
	// An unlisted locale gives null rather than FileNotFoundException.
	return Arrays.asList(getLocales()).contains(locale) ? load(new Properties(), name) : null;
    }

    /**
     * Returns the locales that have notification texts.
     */
    public static String[] getLocales() {
	List locales = new ArrayList();
	// list() is null for a missing directory, which gives no locales.
	String[] files = configPath == null ? null : new File(configPath).list();
	for (int i = 0; files != null && i < files.length; i++) {
	    if (files[i].startsWith("text_") && files[i].endsWith(".properties")) {
		// Strips "text_" (5 characters) and ".properties" (11): text_de.properties gives de.
		locales.add(files[i].substring(5, files[i].length() - 11));
	    }
	}
	return (String[]) locales.toArray(new String[locales.size()]);
    }
}
