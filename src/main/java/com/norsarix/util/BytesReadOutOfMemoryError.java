package com.norsarix.util;

/**
 * Thrown when a value could not be allocated; tells how many of its bytes were already read.
 */
public class BytesReadOutOfMemoryError extends OutOfMemoryError
{
    public static final String Ident = "$Id: BytesReadOutOfMemoryError.java,v 1.1 2026-12-12 pxdaemon Exp $";

    private int byteRead;

    public BytesReadOutOfMemoryError(int byteRead) {
	// Example: after 4096 bytes the message is "Unable to allocate value after 4096 bytes read".
	super("Unable to allocate value after " + byteRead + " bytes read");
	this.byteRead = byteRead;
    }

    public int getByteRead() {
	return byteRead;
    }
}
