/*
 * Builds a message-update request: each setter writes a string into the inherited params, or
 * appends through add or putAll, and setMessageInformation hands the action name setMessageInfo to
 * call. The setters fill params before that call.
 */
package com.norsarix.sdk.message.local;

import com.norsarix.sdk.message.RecipientInformation;
import com.norsarix.sdk.message.SetInformationResponse;

/**
 * Sets a message's status text, expiry, lock and recipient properties; only its sender may.
 */
public class LocalSetMessageInformation extends LocalMessageAction
{
    public static final String Ident = "$Id: LocalSetMessageInformation.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Running index for recipient property groups. The post-increment below gives the first group
     * the prefix recipientInformation.0, the second recipientInformation.1, and so on.
     */
    private int recipientInformation = 0;

    public void setStatusMessage(String message) { params.put("statusMessage", message); }
    public void addRecipient(String address) { add("recipients", address); }
    /**
     * The expiry is sent as its decimal text, so 1700 becomes "1700"; the unit is whatever the
     * caller passes.
     */
    public void setExpiryDate(long expiry) { params.put("expiryDate", String.valueOf(expiry)); }
    public void setLockStatus(boolean lock) { params.put("lock", String.valueOf(lock)); }

    public void addRecipientInformation(RecipientInformation information) {
	putAll("recipientInformation." + recipientInformation++, information.getProperties());
    }

    public SetInformationResponse setMessageInformation() {
	return call("setMessageInfo");
    }
}
