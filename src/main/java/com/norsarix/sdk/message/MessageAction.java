package com.norsarix.sdk.message;

import com.norsarix.sdk.common.LoginSessionRequest;

/**
 * A request about one message, with the credentials of its sender or recipient.
 */
public interface MessageAction extends LoginSessionRequest
{
    public static final String Ident = "$Id: MessageAction.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Charset the envelope is read in; LocalMessageAction uses UTF-8 unless set.
     */
    void setEnvelopeCharset(String charset);
    void setMessageID(String messageID);
    void setUsername(String username);
    void setPassword(String password);
    /**
     * LocalMessageAction sends these bytes Base64 encoded as passwordHash.
     */
    void setSHAedPassword(byte[] password);
    void setEnvelope(byte[] envelope);
}
