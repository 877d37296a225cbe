/*
 * Handles the login command. User name and password parameters are stored on a LocalLogin, and
 * authenticate is called in processResponse. Any data map it returns is written back before the
 * shared login-response handling runs.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.LoginSession;
import com.norsarix.sdk.keyserver.local.LocalLogin;

import java.util.Map;

class LoginCommand extends AbstractEnvelopeCommand {

  public static final String Ident =
    "$Id: LoginCommand.java,v 1.4 2013-08-07 17:43:27 kbrown Exp $";

  private LocalLogin delegate = new LocalLogin();

  public LoginCommand (short version) throws Exception {
    super(version);
  }

  protected EnvelopeRequest getEnvelopeRequest () {
    return delegate;
  }

  protected short getCommandCode () {
    return 19539;
  }

  protected void processParameterValue (short param, int len, CommandInputStream in)
    throws Exception
  {
    switch (param) {
      case 27513:
        delegate.setPassword(in.readString(len));
        break;

      case 29807:
        delegate.setUser(in.readString(len));
        break;

      default:
        super.processParameterValue(param, len, in);
        break;
    }
  }

  protected Response processResponse (CommandOutputStream out) throws Exception {
    LoginSession response = delegate.authenticate();

    Map data = response.getData();
    // The data map is optional: when authenticate returns none, nothing is written for this code
    // and only the login-response handling follows.
    if (data != null) {
      out.writeParameter((short) 29548, data);
    }

    processLoginResponse(response, out);

    return response;
  }
}
