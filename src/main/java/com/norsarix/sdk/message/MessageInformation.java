/*
 * Declares one page of a message's recipients: the message id, that page's recipients, a recipient
 * count and the page's start position, with the inherited login fields.
 */
package com.norsarix.sdk.message;

import com.norsarix.sdk.keyserver.LoginResponse;

/**
 * A page of a message's recipients.
 */
public interface MessageInformation extends LoginResponse
{
    public static final String Ident = "$Id: MessageInformation.java,v 1.1 2026-12-12 pxdaemon Exp $";

    String getMessageId();
    RecipientInformation[] getRecipients();
    int getRecipientCount();
    int getStartAt();
}
