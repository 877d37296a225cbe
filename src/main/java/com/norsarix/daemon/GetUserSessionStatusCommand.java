/*
 * Handles the user-session-status command. The e-mail address and SAML response parameters are
 * stored on a LocalUserSessionStatusRequest, and other codes go to the login-session base class.
 * processResponse asks that request for the session status and writes its verification result
 * back.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.UserSessionStatusResponse;
import com.norsarix.sdk.keyserver.local.LocalUserSessionStatusRequest;

class GetUserSessionStatusCommand extends AbstractLoginSessionCommand {

  public static final String Ident =
    "$Id: GetUserSessionStatusCommand.java,v 1.0 2017/03/10 09:33:00 jsmith Exp $";

  private LocalUserSessionStatusRequest delegate = new LocalUserSessionStatusRequest();

  /**
   * Construct the command object to process the Get User Session Status request.
   *
   * @param version The protocol version of the request.
   *
   */
  public GetUserSessionStatusCommand (short version) {
    super(version);
  }

  @Override
  protected LoginSessionRequest getLoginSessionRequest () {
    return delegate;
  }

  protected void processParameterValue (short param, int len, CommandInputStream in)
          throws Exception {
    switch (param) {
    case 25953:
      delegate.setEmailAddress(in.readString(len));
      break;
      case 29554:
        delegate.setSamlResponse(in.readString(len));
        break;
    default:
      super.processParameterValue(param, len, in);
      break;
    }
  }

  protected short getCommandCode () {
    return 16725;
  }

  protected Response processResponse (CommandOutputStream out) throws Exception {
    // Uses whatever values processParameterValue stored on the delegate.
    UserSessionStatusResponse response = delegate.getUserSessionStatus();

    out.writeParameter((short) 30322, response.getVerificationResult());

    return response;
  }
}
