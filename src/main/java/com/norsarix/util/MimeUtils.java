package com.norsarix.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MIME helpers.
 */
public class MimeUtils
{
    public static final String Ident = "$Id: MimeUtils.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Copies len bytes of in to out, removing SMTP dot-stuffing: a line that starts with ".."
     * loses its first dot.
     */
    public static void dotStrip(InputStream in, int len, OutputStream out)
    throws IOException
    {
	// All len bytes are read before anything is written; a stream shorter than len ends in
	// EOFException with out untouched.
	byte[] b = new byte[len];
	new DataInputStream(in).readFully(b);
	for (int i = 0; i < len; i++) {
	    // Example: "a\n..b" becomes "a\n.b" and "..." becomes ".."; a lone dot at a line start, or
	    // one in the last byte, is kept.
	    if (b[i] == '.' && (i == 0 || b[i - 1] == '\n') && i + 1 < len && b[i + 1] == '.') {
		continue;
	    }
	    out.write(b[i]);
	}
    }
}
