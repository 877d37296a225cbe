package com.norsarix.sdk.io.command;

import com.norsarix.util.BytesReadOutOfMemoryError;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads commands and responses: a start (code, protocol version), parameters (code, length,
 * value) and an end (-12578, 0).
 */
public class CommandInputStream extends DataInputStream
{
    public static final String Ident = "$Id: CommandInputStream.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * The version of the last start read, and 0 before any.
     */
    private short protocolVersion = 0;

    public CommandInputStream(InputStream in) {
	super(in);
    }

    /**
     * Reads the start of a command. A code that names no command is thrown back as a
     * CommandException; its protocol version is then not read.
     */
    public short readStart()
    throws IOException, CommandException
    {
	// Codes and lengths are big endian, as DataInputStream reads them.
	short code = readShort();
	if (CommandCodes.toString(code) == null) {
	    throw new CommandException(code);
	}
	protocolVersion = readShort();
	return code;
    }

    public short getProtocolVersion() {
	return protocolVersion;
    }

    public short readParameterCode() throws IOException {
	return readShort();
    }

    public int readDataLength() throws IOException {
	return readInt();
    }

    public void readEnd() throws IOException {
	// The end's code arrives where a parameter code would, so readParameterCode reads it. This
	// only consumes the zero length.
	readInt();
    }

    public byte[] readBytes(int len) throws IOException {
	byte[] value;
	try {
	    // A length from the peer too large to allocate is reported as BytesReadOutOfMemoryError. A
	    // negative length throws NegativeArraySizeException.
	    value = new byte[len];
	}
	catch (OutOfMemoryError e) {
	    throw new BytesReadOutOfMemoryError(0);
	}
	// This throws EOFException when the stream ends before len bytes.
	readFully(value);
	return value;
    }

    public String readString(int len) throws IOException {
	return new String(readBytes(len), "UTF-8");
    }

    /**
     * Reads a map sent as key, value, key, value... each an int length and UTF-8 bytes.
     */
    public Map readMap(int len) throws IOException {
	CommandInputStream data = new CommandInputStream(new ByteArrayInputStream(readBytes(len)));
	Map map = new HashMap();
	// available() counts the bytes left in the array, so the loop stops at the end. A cut off pair
	// throws EOFException, and a repeated key keeps its last value.
	while (data.available() > 0) {
	    String key = data.readString(data.readInt());
	    map.put(key, data.readString(data.readInt()));
	}
	return map;
    }
}
