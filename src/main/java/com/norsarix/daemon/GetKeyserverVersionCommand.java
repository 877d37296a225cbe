package com.norsarix.daemon;

import com.norsarix.sdk.common.EnvelopeRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.keyserver.KeyserverVersion;
import com.norsarix.sdk.keyserver.local.LocalGetKeyserverVersion;

/**
 * The socket server version of the get key server version request command.
 *
 */
class GetKeyserverVersionCommand extends AbstractEnvelopeCommand {

  public static final String Ident =
    "$Id: GetKeyserverVersionCommand.java,v 1.8 2013-08-07 17:43:27 kbrown Exp $";

  private LocalGetKeyserverVersion delegate = new LocalGetKeyserverVersion();

  /**
   * Construct the command object to process the Get Version request.
   *
   * @param version The protocol version of the request.
   *
   */
  public GetKeyserverVersionCommand (short version) {
    super(version);
  }

  protected EnvelopeRequest getEnvelopeRequest () {
    return delegate;
  }

  protected short getCommandCode () {
    return 19286;
  }

  /**
   * The key server is queried when the response is written. The whole version data goes back as a
   * single map parameter.
   */
  protected Response processResponse (CommandOutputStream out) throws Exception {
    KeyserverVersion response = delegate.getKeyserverVersion();
    out.writeParameter((short) 27492, response.getMap());

    return response;
  }
}
