/*
 * Wraps one map of fields and answers every response interface from it. The map may be the key
 * server's properties reply, a locale's text file or a map built in code. Each getter reads the
 * field of its own name through get, getInt, getBoolean, getArray or getMap, so an absent field
 * mostly gives null, 0, false or an empty map. Fields named prefix.KEY form nested maps, and
 * fields named recipients.N.KEY form an indexed list.
 */
package com.norsarix.sdk.common.local;

import com.norsarix.sdk.common.LocalizedText;
import com.norsarix.sdk.common.VerifyConfigurationResponse;
import com.norsarix.sdk.keyserver.EnrollParamsResponse;
import com.norsarix.sdk.keyserver.EnrollUserResponse;
import com.norsarix.sdk.keyserver.KeyserverVersion;
import com.norsarix.sdk.keyserver.LoginResponse;
import com.norsarix.sdk.keyserver.SignBceConfigResponse;
import com.norsarix.sdk.keyserver.UserAuthInfoResponse;
import com.norsarix.sdk.keyserver.UserSessionStatusResponse;
import com.norsarix.sdk.keyserver.VerifyBceConfigResponse;
import com.norsarix.sdk.message.MessageInformation;
import com.norsarix.sdk.message.RecipientInformation;
import com.norsarix.sdk.message.SetInformationResponse;
import com.norsarix.sdk.message.local.LocalRecipientInformation;
import com.norsarix.sdk.token.DataToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A response backed by a map of fields, as the key server answers them: status, errorMessage
 * and one field per getter, named after it. A field "x.y" is entry y of the map x.
 */
public class LocalResponse implements LoginResponse, EnrollParamsResponse, EnrollUserResponse,
    KeyserverVersion, UserSessionStatusResponse, SignBceConfigResponse, VerifyBceConfigResponse,
    UserAuthInfoResponse, DataToken, MessageInformation, SetInformationResponse,
    VerifyConfigurationResponse, LocalizedText
{
    public static final String Ident = "$Id: LocalResponse.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Held by reference as the constructor received it; LocalVerifyConfiguration passes its own
     * params map here.
     */
    protected Map map;
    private byte[] clientData;

    public LocalResponse(byte[] clientData, Map map) {
	this.clientData = clientData;
	this.map = map;
    }

    public String get(String key) {
	// Values may be any object, and toString turns each into text; a missing key gives null.
	Object value = map.get(key);
	return value == null ? null : value.toString();
    }

    public int getInt(String key) {
	String value = get(key);
	// A missing field counts as 0; text that isn't a decimal int throws NumberFormatException.
	return value == null ? 0 : Integer.parseInt(value);
    }

    public boolean getBoolean(String key) {
	// Only "true", in any case, gives true; null and every other text give false.
	return Boolean.valueOf(get(key)).booleanValue();
    }

    /**
     * Returns a comma separated field as an array, or null.
     */
    public String[] getArray(String key) {
	String value = get(key);
	// Examples: "" gives an empty array and "en,de" gives {"en","de"}; split drops trailing empty
	// strings, so "en," gives {"en"}.
	return value == null ? null : value.length() == 0 ? new String[0] : value.split(",");
    }

    /**
     * Returns the entries of the fields named prefix.KEY, by KEY.
     */
    public Map getMap(String prefix) {
	Map result = new HashMap();
	for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) it.next();
	    String key = entry.getKey().toString();
	    // The dot belongs to the match, so prefix "config" takes "config.locale" but not
	    // "configX".
	    if (key.startsWith(prefix + ".")) {
		// Only the prefix and its dot are cut, so under prefix "recipients" the key
		// "recipients.0.email" becomes "0.email".
		result.put(key.substring(prefix.length() + 1), entry.getValue());
	    }
	}
	return result;
    }

    public short getStatus() { return (short) getInt("status"); }
    public String getErrorMessage() { return get("errorMessage"); }
    public byte[] getClientData() { return clientData; }

    public String getLink() { return get("link"); }
    /**
     * An absent field gives -1; a present one must parse as a long.
     */
    public long getSuspensionExpiry() { return map.containsKey("suspensionExpiry") ? Long.parseLong(get("suspensionExpiry")) : -1; }
    public boolean getCredentialsExpiredWarning() { return getBoolean("credentialsExpiredWarning"); }
    public int getCredentialsExpiredDays() { return getInt("credentialsExpiredDays"); }

    public boolean isSamlUser() { return getBoolean("samlUser"); }
    public boolean isOneClickUser() { return getBoolean("oneClickUser"); }
    public int getSecurityQuestionsNumber() { return getInt("securityQuestionsNumber"); }
    public boolean isSecurityQuestionsEditable() { return getBoolean("securityQuestionsEditable"); }
    public String[] getAvailableLocales() { return getArray("availableLocales"); }
    public Map getSecurityQuestions() { return getMap("securityQuestions"); }
    public Map getValidationErrors() { return getMap("validationErrors"); }
    /**
     * KeyserverVersion's map: the version.KEY fields, by KEY.
     */
    public Map getMap() { return getMap("version"); }
    public boolean getVerificationResult() { return getBoolean("verificationResult"); }
    public String getBceConfigXmlSigned() { return get("bceConfigXmlSigned"); }

    public String getSamlVersion() { return get("samlVersion"); }
    public String getIdentityProviderURL() { return get("identityProviderURL"); }
    public String getIdentityProviderIdentifier() { return get("identityProviderIdentifier"); }
    public String getAssertionConsumerURL() { return get("assertionConsumerURL"); }
    public String getSdkAssertionConsumerURL() { return get("sdkAssertionConsumerURL"); }
    public String getIdentityProviderLogoutURL() { return get("identityProviderLogoutURL"); }
    public String getEmailAttributeName() { return get("emailAttributeName"); }
    public String getSsoEnableDate() { return get("ssoEnableDate"); }
    public String getSsoURL() { return get("ssoURL"); }
    public String getIdHtmlSamlResponse() { return get("idHtmlSamlResponse"); }

    public String getToken() { return get("token"); }
    public String getHash() { return get("hash"); }

    public String getMessageId() { return get("messageId"); }
    public int getRecipientCount() { return getInt("recipientCount"); }
    public int getStartAt() { return getInt("startAt"); }

    public RecipientInformation[] getRecipients() {
	List recipients = new ArrayList();
	// Reads recipients.0.*, then recipients.1.*, and so on, stopping at the first index with no
	// fields. For example, fields only under recipients.1 give an empty array, because index 0 is
	// already empty.
	for (Map properties; !(properties = getMap("recipients." + recipients.size())).isEmpty(); ) {
	    recipients.add(new LocalRecipientInformation(properties));
	}
	return (RecipientInformation[]) recipients.toArray(new RecipientInformation[recipients.size()]);
    }

    /**
     * The config.KEY fields, which LocalVerifyConfiguration writes with putAll("config", ...).
     */
    public Map getConfigProperties() { return getMap("config"); }
    public String[] getSupportedLocales() { return getArray("supportedLocales"); }
    public String getMessageBodyHTML() { return get("messageBodyHTML"); }
    public String getMessageBodyText() { return get("messageBodyText"); }
}
