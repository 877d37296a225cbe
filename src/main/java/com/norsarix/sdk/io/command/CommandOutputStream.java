/*
 * Writes the framing that CommandInputStream reads, big-endian through DataOutputStream: a start
 * of two shorts, parameters of short code, int length and value, then an end of short -12578 and
 * int 0. Primitive parameters always go out with their fixed lengths of 2, 4, 8, 8 or 1 bytes.
 * Null byte arrays, strings, arrays and maps write nothing at all. Arrays and maps become one byte
 * parameter whose elements each carry an int length.
 */
package com.norsarix.sdk.io.command;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes commands and responses; see CommandInputStream. A null value writes no parameter.
 */
public class CommandOutputStream extends DataOutputStream
{
    public static final String Ident = "$Id: CommandOutputStream.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * Encodes one element of an array parameter.
     */
    public interface Handler
    {
	byte[] toByteArray(Object object) throws IOException;
    }

    public CommandOutputStream(OutputStream out) {
	super(out);
    }

    public void writeStart(short code, short protocolVersion) throws IOException {
	writeShort(code);
	writeShort(protocolVersion);
    }

    /**
     * Flushes so that a buffered command reaches the peer once it is complete.
     */
    public void writeEnd() throws IOException {
	writeShort(-12578);
	writeInt(0);
	flush();
    }

    public void writeParameter(short code, byte[] value) throws IOException {
	if (value != null) {
	    writeShort(code);
	    writeInt(value.length);
	    write(value);
	}
    }

    public void writeParameter(short code, String value) throws IOException {
	writeParameter(code, value == null ? null : value.getBytes("UTF-8"));
    }

    public void writeParameter(short code, short value) throws IOException {
	writeShort(code);
	writeInt(2);
	writeShort(value);
    }

    public void writeParameter(short code, int value) throws IOException {
	writeShort(code);
	writeInt(4);
	writeInt(value);
    }

    public void writeParameter(short code, long value) throws IOException {
	writeShort(code);
	writeInt(8);
	writeLong(value);
    }

    public void writeParameter(short code, double value) throws IOException {
	writeShort(code);
	writeInt(8);
	writeDouble(value);
    }

    public void writeParameter(short code, boolean value) throws IOException {
	writeShort(code);
	writeInt(1);
	writeBoolean(value);
    }

    public void writeParameter(short code, String[] value) throws IOException {
	writeParameter(code, value, new Handler() {
	    public byte[] toByteArray(Object object) throws IOException {
		return ((String) object).getBytes("UTF-8");
	    }
	});
    }

    /**
     * Writes key, value, key, value... with values as String.valueOf gives them.
     */
    public void writeParameter(short code, Map value) throws IOException {
	// Flattens the map to 2n strings in its iteration order, the layout readMap reads back; a null
	// key or value is sent as the text "null". For example, {a=b} sends int 1, "a", int 1, "b", a
	// 10-byte value.
	if (value != null) {
	    String[] list = new String[value.size() * 2];
	    int i = 0;
	    for (Iterator it = value.entrySet().iterator(); it.hasNext(); ) {
		Map.Entry entry = (Map.Entry) it.next();
		list[i++] = String.valueOf(entry.getKey());
		list[i++] = String.valueOf(entry.getValue());
	    }
	    writeParameter(code, list);
	}
    }

    /**
     * Writes each element as an int length and the bytes that the handler gives for it.
     */
    public void writeParameter(short code, Object[] value, Handler handler) throws IOException {
	// Elements are buffered first because the whole parameter's length must be written before
	// them.
	if (value != null) {
	    ByteArrayOutputStream data = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(data);
	    for (int i = 0; i < value.length; i++) {
		byte[] element = handler.toByteArray(value[i]);
		out.writeInt(element.length);
		out.write(element);
	    }
	    writeParameter(code, data.toByteArray());
	}
    }
}
