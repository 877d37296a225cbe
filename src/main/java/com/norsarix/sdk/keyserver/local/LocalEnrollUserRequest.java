/*
 * Gathers enrollment fields into the inherited params map and sends them with the "enrollUser"
 * operation. Each setter stores one string under its own key, and calling it again replaces the
 * earlier value.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.keyserver.EnrollUserResponse;
import java.util.Map;

/**
 * Enrolls a user at the key server, which answers the validation errors.
 */
public class LocalEnrollUserRequest extends LocalRequest
{
    public static final String Ident = "$Id: LocalEnrollUserRequest.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setEmailAddress(String address) { params.put("emailAddress", address); }
    public void setFirstName(String name) { params.put("firstName", name); }
    public void setLastName(String name) { params.put("lastName", name); }
    public void setPassword(String password) { params.put("password", password); }
    /**
     * Int settings are stored as decimal strings, so setTzOffsetMinutes(-300) stores "-300".
     */
    public void setOneClickRegistration(int oneClick) { params.put("oneClickRegistration", String.valueOf(oneClick)); }
    public void setTzOffsetMinutes(int minutes) { params.put("tzOffsetMinutes", String.valueOf(minutes)); }
    public void setTzName(String name) { params.put("tzName", name); }
    public void setEnrollUUID(String uuid) { params.put("enrollUUID", uuid); }
    /**
     * The question and answer maps go through the inherited putAll under "securityQuestions" and
     * "securityAnswers" instead of being stored as single values.
     */
    public void setSecurityQuestions(Map questions) { putAll("securityQuestions", questions); }
    public void setSecurityAnswers(Map answers) { putAll("securityAnswers", answers); }
    public void setPersonalPassphrase(String passphrase) { params.put("personalPassphrase", passphrase); }
    public void setPersonalPassphraseEnabled(int enabled) { params.put("personalPassphraseEnabled", String.valueOf(enabled)); }
    public void setEnrollmentStage(int stage) { params.put("enrollmentStage", String.valueOf(stage)); }
    public void setActivationSenderEmail(String address) { params.put("activationSenderEmail", address); }
    /**
     * Uses the same "locale" key as the enrollment parameters request.
     */
    public void setSelectedLocale(String locale) { params.put("locale", locale); }
    public void setTimeFormat(String format) { params.put("timeFormat", format); }

    public EnrollUserResponse enrollUser() {
	return call("enrollUser");
    }
}
