package com.norsarix.sdk.io.command;

/**
 * A request that breaks the protocol. When a start was read whose code names no command, the
 * exception carries that code.
 */
public class CommandException extends Exception
{
    public static final String Ident = "$Id: CommandException.java,v 1.1 2026-12-12 pxdaemon Exp $";

    /**
     * This stays 0 when the exception is built from a message.
     */
    private short invalidCommand;

    public CommandException(String message) {
	super(message);
    }

    public CommandException(short invalidCommand) {
	// Negative codes are sign extended in hex: -2 shows as "fffffffe".
	super("Not a command code " + invalidCommand + " (0x" + Integer.toHexString(invalidCommand) + ")");
	this.invalidCommand = invalidCommand;
    }

    public short getInvalidCommand() {
	return invalidCommand;
    }
}
