package com.norsarix.sdk.envelope;

/**
 * One MIME part of a decrypted message.
 */
public interface TOC
{
    public static final String Ident = "$Id: TOC.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * The part's content; getType and getEncoding describe it.
     */
    byte[] getData();
    int getFlags();
    String getFileName();
    String getOrigFileName();
    String getType();
    String getEncoding();
}
