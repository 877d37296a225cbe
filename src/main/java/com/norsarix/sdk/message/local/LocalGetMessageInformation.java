/*
 * Asks the key server's "getMessageInfo" operation for a page of recipients and sends paging and
 * sort options as strings, so setSortAscending(false) stores "false". LocalMessageAction.call
 * takes the message id from the envelope when none was set.
 */
package com.norsarix.sdk.message.local;

import com.norsarix.sdk.message.MessageInformation;

/**
 * Gets a page of a message's recipients; only its sender may ask.
 */
public class LocalGetMessageInformation extends LocalMessageAction
{
    public static final String Ident = "$Id: LocalGetMessageInformation.java,v 1.1 2026-12-12 pxdaemon Exp $";

    public void setMaxResults(int max) { params.put("maxResults", String.valueOf(max)); }
    public void setStartAt(int start) { params.put("startAt", String.valueOf(start)); }
    public void setSortField(String field) { params.put("sortField", field); }
    public void setSortAscending(boolean ascending) { params.put("sortAscending", String.valueOf(ascending)); }

    public MessageInformation getMessageInformation() {
	return call("getMessageInfo");
    }
}
