/*
 * Handles the enroll-user command on the socket server. Each incoming parameter is read from the
 * command stream and stored on a LocalEnrollUserRequest. Once the parameters are in,
 * processResponse asks that object to perform the enrollment and writes back its validation
 * errors. Codes this class does not know are passed up to the base class, and getEnvelopeRequest
 * hands out the same request object.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.EnrollUserResponse;
import com.norsarix.sdk.keyserver.local.LocalEnrollUserRequest;

/**
 * The socket server version of the user enrollment request command.  This
 * command sends a request to the key server to enroll a new user and
 * returns the validation errors of the enrollment.
 *
 */
class EnrollUserCommand extends AbstractEnvelopeCommand {

  public static final String Ident =
    "$Id: EnrollUserCommand.java,v 1.1.2.4 2016/03/22 07:33:00 jsmith Exp $";

  /**
   * Holds all state for one request: processResponse relies on the values that earlier
   * processParameterValue calls stored here.
   */
  private LocalEnrollUserRequest delegate = new LocalEnrollUserRequest();

  /**
   * Construct the command object to process the Enroll User request.
   *
   * @param version The protocol version of the request.
   *
   */
  public EnrollUserCommand (short version) {
    super(version);
  }

  /**
   * String and map values are read using the given length, while the integer-valued codes read a
   * fixed int with readInt and do not use len.
   */
  protected void processParameterValue (short param, int len, CommandInputStream in) throws Exception {
    switch (param) {
    case 25953:
      delegate.setEmailAddress(in.readString(len));
      break;
    case 26222:
      delegate.setFirstName(in.readString(len));
      break;
    case 27758:
      delegate.setLastName(in.readString(len));
      break;
    case 28791:
      delegate.setPassword(in.readString(len));
      break;
    case 28530:
      delegate.setOneClickRegistration(
              in.readInt());
      break;
    case 31343:
      delegate.setTzOffsetMinutes(in.readInt());
      break;
    case 31342:
      delegate.setTzName(in.readString(len));
      break;
    case 28771:
      delegate.setEnrollUUID(in.readString(len));
      break;
    case 29025:
      delegate.setSecurityQuestions(in.readMap(len));
      break;
    case 29537:
      delegate.setSecurityAnswers(in.readMap(len));
      break;
    case 28784:
      delegate.setPersonalPassphrase(in.readString(len));
      break;
    case 28773:
      delegate.setPersonalPassphraseEnabled(in.readInt());
      break;
    case 25964:
      delegate.setEnrollmentStage(in.readInt());
      break;
    case 25971:
      delegate.setActivationSenderEmail(in.readString(len));
      break;
    case 30060:
      delegate.setSelectedLocale(in.readString(len));
      break;
    case 29798:
      delegate.setTimeFormat(in.readString(len));
      break;
    // Any code not listed here is handed to the base class's handler, with the same length and
    // stream.
    default:
      super.processParameterValue(param, len, in);
      break;
    }
  }

  protected EnvelopeRequest getEnvelopeRequest () {
    return delegate;
  }

  protected short getCommandCode () {
    return 17749;
  }

  protected Response processResponse (CommandOutputStream out) throws Exception {
    // The enrollment call happens here, so it works on whatever parameter values were stored on
    // the delegate before processResponse was called.
    EnrollUserResponse response = delegate.enrollUser();

    out.writeParameter(
             (short) 30309, response.getValidationErrors());
    return response;
  }
}
