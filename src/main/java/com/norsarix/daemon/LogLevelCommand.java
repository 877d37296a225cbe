/*
 * Reads or changes the root log4j level at run time. An optional single LEVEL parameter is stored
 * as text. processResponse reports the root level as it was before any change, then applies the
 * new one if the name is valid.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class LogLevelCommand extends AbstractCommand {

  public static final String Ident =
    "$Id: LogLevelCommand.java,v 1.9 2013-08-07 17:43:27 kbrown Exp $";

  private String level = null;

  public LogLevelCommand (short version) {
    super(version);
  }

  protected short getCommandCode () {
    return 19532;
  }

  protected void processParameterValue (
    short        param,
    int          len,
    CommandInputStream  in
  ) throws Exception {
    switch (param) {
      case 27756:
	// A second LEVEL parameter in the same command throws instead of replacing the first value.
	if (level != null) {
          throw new CommandException("Only one LEVEL parameter allowed");
        }

        level = in.readString(len);
      break;

      default:
        super.processParameterValue(param, len, in);
      break;
    }
  }

  protected Response processResponse (CommandOutputStream out)
    throws Exception
  {
    Logger root = Logger.getRootLogger();
    Level newLevel = null;

    Level oldLevel = root.getLevel();

    if (level != null) {
      newLevel = Level.toLevel(level.toUpperCase(), null);
    }

    // Only a named but unknown level such as "loud" sets status 1 and skips both the report and
    // the change. With no LEVEL the old level is just reported. With "warn", which uppercases to
    // WARN, the old level, say ERROR, is written first and WARN is then set.
    if (level != null && newLevel == null) {
      setStatus((short) 1, "Bad level " +level);
    } else {
      out.writeParameter((short) 27756, oldLevel.toString());
    }

    if (newLevel != null) {
      root.setLevel(newLevel);
    }

    return super.processResponse(out);
  }
}
