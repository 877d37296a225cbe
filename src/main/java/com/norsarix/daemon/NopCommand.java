/*
 * A do-nothing command: it only supplies command code 0 and inherits all parameter and response
 * handling.
 */
package com.norsarix.daemon;

class NopCommand extends AbstractCommand {

  public static final String Ident =
    "$Id: NopCommand.java,v 1.8 2013-08-07 17:43:27 kbrown Exp $";

  public NopCommand (short version) {
    super(version);
  }

  protected short getCommandCode () {
    return 0;
  }
}
