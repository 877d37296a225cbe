/*
 * Returns localized text. It defines no parameters of its own, so every parameter goes to the
 * envelope base class. processResponse fetches the text through LocalGetLocalizedText and writes
 * back the supported locales and the HTML and plain-text bodies only when the status is 0.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.GetLocalizedText;
import com.norsarix.sdk.common.LocalizedText;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.common.local.LocalGetLocalizedText;
import com.norsarix.sdk.io.command.CommandOutputStream;

class LocalizedTextCommand extends AbstractEnvelopeCommand {

  public static final String Ident =
    "$Id: LocalizedTextCommand.java,v 1.5 2013-08-07 17:43:27 kbrown Exp $";

  /**
   * Typed as the GetLocalizedText interface; the constructor supplies the local implementation.
   */
  private GetLocalizedText delegate = null;

  public LocalizedTextCommand (short version) {
    super(version);
    delegate = new LocalGetLocalizedText();
  }

  protected short getCommandCode () {
    return 19540;
  }

  protected EnvelopeRequest getEnvelopeRequest () {
    return delegate;
  }

  protected Response processResponse (CommandOutputStream out) throws Exception {
    LocalizedText response = delegate.getText();

    short status = response.getStatus();
    // Only a successful response carries the localized text
    if (status == 0) {
      out.writeParameter(
              (short) 29548,
              response.getSupportedLocales());
      out.writeParameter(
              (short) 29800,
              response.getMessageBodyHTML());
      out.writeParameter(
              (short) 29794,
              response.getMessageBodyText());
    }

    // A non-zero status still returns the response, just with no text parameters written.
    return response;
  }
}
