package com.norsarix.daemon;

import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.message.MessageAction;
import com.norsarix.sdk.message.MessageInformation;
import com.norsarix.sdk.message.RecipientInformation;
import com.norsarix.sdk.message.local.LocalGetMessageInformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The socket server version of the get message information command.
 * <p>
 * The response includes the message ID, the properties of each message
 * recipient and the pagination data (recipient count and start position).
 *
 */
class GetMessageInfoCommand extends AbstractMessageCommand {

  public static final String Ident =
    "$Id: GetMessageInfoCommand.java,v 1.18 2013-08-07 17:43:27 kbrown Exp $";

  private LocalGetMessageInformation delegate = null;

  /**
   * Construct the command object to process the Get Message Information
   * request.
   *
   * @param version The protocol version of the request.
   *
   */
  public GetMessageInfoCommand (short version) {
    super(version);
    delegate = new LocalGetMessageInformation();
  }

  protected short getCommandCode () {
    return 19785;
  }

  protected MessageAction getMessageAction () {
    return delegate;
  }

  protected void processParameterValue (short param, int len, CommandInputStream in)
          throws Exception {
    switch (param) {
    // The same code, 28024, is written back as the recipient count, and 29545 is written back as
    // the start position.
    case 28024:
      delegate.setMaxResults(in.readInt());
      break;
    case 29545:
      delegate.setStartAt(in.readInt());
      break;
    case 29542:
      delegate.setSortField(in.readString(len));
      break;
    case 24947:
      // Unlike the int fields, this one is read as a boolean, so len is not used.
      delegate.setSortAscending(in.readBoolean());
      break;

    default:
      super.processParameterValue(param, len, in);
      break;
    }
  }

  protected Response processResponse (CommandOutputStream out) throws Exception {
    MessageInformation response = delegate.getMessageInformation();

    // The message ID is left out of the reply when it is null, so clients have to allow for it
    // being absent.
    String messageId = response.getMessageId();
    if (messageId != null) {
      out.writeParameter((short) 26980, messageId);
    }

    // The handler is called once per recipient and each recipient is encoded as its own nested
    // byte block.
    out.writeParameter(
            (short) 29289,
            response.getRecipients(),
            new Handler());

    // Pagination data too
    out.writeParameter((short) 28024, response.getRecipientCount());
    out.writeParameter((short) 29545, response.getStartAt());

    // This runs after the command's own parameters, so login data follows them in the reply.
    processLoginResponse(response, out);

    return response;
  }

  /**
   * A response handler for the recipients of a getMessageInfo request. There
   * is one call to this handler for each recipient.
   *
   */
  public static class Handler implements CommandOutputStream.Handler {

    /**
     * Create the data structure for each recipient which includes all of the
     * recipient's information.
     *
     * @param object The message recipient's information to use for this
     * invocation.  The information is used to build the object data
     * structure.
     *
     * @return The data structure associated with the recipient's information.
     * @throws IOException If the recipient's properties cannot be written.
     *
     */
    public byte[] toByteArray (Object object) throws IOException {
      // Each recipient's properties are encoded into a separate buffer and nested as the bytes of
      // one list element.
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      CommandOutputStream out = new CommandOutputStream(data);
      out.writeParameter(
        (short) 25697,
        ((RecipientInformation)object).getProperties());

      return data.toByteArray();
    }
  }
}
