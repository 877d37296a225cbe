package com.norsarix.sdk.common.local;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.keyserver.LoginSession;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Base of the SDK requests: client data and type, the envelope configuration, the login
 * session and the key server, which is asked with a form POST to KEYSERVERURL/OPERATION and
 * answers properties with status, errorMessage and the fields.
 */
public class LocalRequest implements EnvelopeRequest
{
    public static final String Ident = "$Id: LocalRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /** The base envelope configuration, in the configuration directory. */
    public static final String BASE_CONFIG = "envelope.properties";

    /**
     * 0 means no limit.
     */
    private static long maxMemoryUsage = 0;
    private static HttpClient client = null;

    protected Logger log = Logger.getLogger(getClass());

    /** The form fields of the key server request. */
    protected Map params = new HashMap();
    protected LoginSession loginSession = null;
    /** The key server to ask, when it is not the configured one. */
    protected String keyServerURL = null;

    private byte[] clientData = null;
    private String clientType = null;
    private String configFile = null;
    private String configContent = null;
    private List configMaps = new ArrayList();
    /**
     * Timing counts from construction unless start() is called again.
     */
    private long started = System.currentTimeMillis();

    /**
     * Sets the memory, in bytes, above which maxMemoryReached() answers true; 0 for no limit.
     */
    public static void setMaxMemoryUsage(long max) {
	maxMemoryUsage = max;
    }

    public static boolean maxMemoryReached() {
	Runtime r = Runtime.getRuntime();
	// Used memory is heap allocated minus heap free: 512 MB allocated with 200 MB free is 312 MB
	// used.
	return maxMemoryUsage > 0 && r.totalMemory() - r.freeMemory() > maxMemoryUsage;
    }

    /**
     * Returns the HTTP client of all key server requests, made on first use so that it logs
     * only once logging is configured.
     */
    private static synchronized HttpClient client() {
	// Synchronized so only one client is made; its multithreaded connection manager lets requests
	// on several threads share it.
	if (client == null) {
	    client = new HttpClient(new MultiThreadedHttpConnectionManager());
	}
	return client;
    }

    public void start() {
	started = System.currentTimeMillis();
    }

    public void setClientData(byte[] clientData) {
	this.clientData = clientData;
    }

    public byte[] getClientData() {
	return clientData;
    }

    public void setClientType(String clientType) {
	this.clientType = clientType;
    }

    public void setEnvelopeConfigFile(String file) {
	configFile = file;
    }

    public void addEnvelopeConfig(Map config) {
	configMaps.add(config);
    }

    public void setEnvelopeConfigContent(String content) {
	configContent = content;
    }

    public void setLoginSession(LoginSession session) {
	loginSession = session;
    }

    /**
     * Returns the envelope configuration: the base file, the named file, the given text, then
     * each map added.
     */
    public Properties getConfig() throws IOException {
	Properties config = new Properties();
	String dir = LocalConfig.getConfigPath();
	// The base file is optional; a named file that is missing throws.
	if (dir != null && new File(dir, BASE_CONFIG).isFile()) {
	    LocalConfig.load(config, BASE_CONFIG);
	}
	if (configFile != null) {
	    LocalConfig.load(config, configFile);
	}
	if (configContent != null) {
	    config.load(new StringReader(configContent));
	}
	// Later sources replace earlier values of the same key, so the maps win. A non-String value in
	// a map is stored, but getProperty returns null for it.
	for (Iterator it = configMaps.iterator(); it.hasNext(); ) {
	    config.putAll((Map) it.next());
	}
	return config;
    }

    /**
     * Sets the key server request's fields prefix.KEY to the entries of a map, in place of the
     * earlier ones.
     */
    protected void putAll(String prefix, Map map) {
	// Old prefix.* fields go first, so none from an earlier call survive; the dot keeps prefix
	// "config" from removing "configX" fields.
	params.keySet().removeIf(key -> ((String) key).startsWith(prefix + "."));
	for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) it.next();
	    // A null value becomes the text "null".
	    params.put(prefix + "." + entry.getKey(), String.valueOf(entry.getValue()));
	}
    }

    /**
     * Appends a value to a comma separated field of the key server request.
     */
    protected void add(String key, String value) {
	String values = (String) params.get(key);
	// add("to", "a") then add("to", "b") gives "a,b".
	params.put(key, values == null ? value : values + "," + value);
    }

    /**
     * Sends the request's fields, with the login session's data, to a key server operation and
     * returns its answer; a key server that can't be asked answers status 90.
     */
    protected Properties post(String operation) {
	Properties reply = new Properties();
	try {
	    // Configuration is read on every post; a URL set on the request comes before the
	    // configured one.
	    String url = keyServerURL != null ? keyServerURL : getConfig().getProperty("keyServerURL");
	    if (url == null) {
		throw new IOException("keyServerURL is not configured");
	    }
	    if (loginSession != null && loginSession.getData() != null) {
		// Session data stays in params for later posts by this request and replaces fields of the
		// same name.
		params.putAll(loginSession.getData());
	    }
	    if (clientType != null) {
		params.put("clientType", clientType);
	    }
	    PostMethod post = new PostMethod(url + "/" + operation);
	    // Form values are sent encoded as UTF-8.
	    post.getParams().setContentCharset("UTF-8");
	    for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
		Map.Entry entry = (Map.Entry) it.next();
		// Fields with null values are left out, not sent empty.
		if (entry.getValue() != null) {
		    post.addParameter((String) entry.getKey(), (String) entry.getValue());
		}
	    }
	    try {
		int code = client().executeMethod(post);
		// Any status but 200 counts as failure, redirects included.
		if (code != 200) {
		    throw new IOException("HTTP status " + code);
		}
		// Properties.load(InputStream) reads the body as ISO 8859-1, with properties escapes.
		reply.load(post.getResponseBodyAsStream());
	    }
	    finally {
		// Returns the connection to the shared manager even when reading the body fails.
		post.releaseConnection();
	    }
	}
	catch (Exception e) {
	    // Every exception, including a missing URL, ends here as status 90, so post itself never
	    // throws one.
	    reply.setProperty("status", "90");
	    reply.setProperty("errorMessage", "Key server request " + operation + " failed: " + e.getMessage());
	}
	// Status can be null when the key server's answer has none.
	log.debug(operation + " answered " + reply.getProperty("status") + " after " + (System.currentTimeMillis() - started) + " ms");
	return reply;
    }

    /**
     * Asks a key server operation and returns its answer as the response.
     */
    protected LocalResponse call(String operation) {
	return new LocalResponse(clientData, post(operation));
    }

    /**
     * Returns a response that reports a failure.
     */
    protected LocalResponse fail(int status, String message) {
	Map map = new HashMap();
	map.put("status", String.valueOf(status));
	map.put("errorMessage", message);
	// Client data is handed back as it was set.
	return new LocalResponse(clientData, map);
    }
}
