/*
 * Handles one command code: sender, recipients, passwords, flags, config file and MIME message are
 * collected into a LocalEnvelopeBuilder as they arrive, and the envelope is built when the
 * response is written. The fields written depend on the protocol version: attachment name from 2,
 * then content type, locale and both bodies from 3. A client type matching phoebePattern first
 * adds an imageProfileName config entry taken from the config file name. Localized envelopes are
 * written as a nested list through LocalizedEnvelopeHandler.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sdk.envelope.local.LocalEnvelopeBuilder;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.util.MimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle BUILD commands.
 */
class BuildEnvelopeCommand extends AbstractLoginSessionCommand
{
    public static final String Ident = "$Id: BuildEnvelopeCommand.java,v 1.35 2015-02-16 23:08:02 jdoe Exp $";

    private LocalEnvelopeBuilder delegate;
    /**
     * Holds the flags as sent, including SERVER_FLAGS; the MIME case tests it when that parameter
     * is read, so flags only affect a message sent after them.
     */
    private int flags;
    private String propFileName = null;
    private String clientType = null;
    /**
     * For example " phoebe 8.5.3-042 " matches; surrounding spaces are allowed, but the build
     * number must be three digits.
     */
    private static final Pattern phoebePattern = Pattern.compile("^\\s*phoebe\\s+8.5.[0-5]-\\d\\d\\d\\s*$");
    private static final String fileExt = ".properties";
    private static final int fileExtLength = fileExt.length();
    /**
     * Static and shared by every instance: once cleared it is not set again here, so the warning
     * below is logged once.
     */
    private static boolean logHack = true;

    /*
     * Flags used in command.
     */
    private static final int SERVER_FLAGS = 1;

    /**
     * Create the command. Allocates a Build object for use in
     * subsequent processing.
     */
    public BuildEnvelopeCommand(short protocolVersion)
	throws Exception
    {
	super(protocolVersion);

	delegate = new LocalEnvelopeBuilder();
	flags = 0;
    }

    /**
     * Redefines method to return the request object.
     */
    protected LoginSessionRequest getLoginSessionRequest() {
        return delegate;
    }

    /**
     * @return the command code for this object.
     */
    protected short getCommandCode() { return 16965; }

    /**
     * Redefines method to process parameters.
     */
    protected void processParameterValue(short param, int len, CommandInputStream in)
    throws Exception
    {
	switch (param) {
	case 26220:
	    flags = in.readInt();
	    // SERVER_FLAGS is masked out for the builder while the stored flags keep the client's value.
	    delegate.setFlags(flags & ~SERVER_FLAGS);
	    break;

	// Handled here before AbstractEnvelopeCommand so that the name is also kept for deriving
	// imageProfileName in processResponse.
	case 25968:
	    propFileName = in.readString(len);
	    delegate.setEnvelopeConfigFile(propFileName);
	    break;

	case 26221:
	    delegate.setFrom(in.readString(len));
	    break;

	case 29807:
	    delegate.addTo(in.readString(len));
	    break;

	case 27513:
	    delegate.addOfflineEnvelopePassword(in.readString(len));
	    break;

	case 29547:
	    delegate.addOfflineEnvelopeSHAedPassword(in.readBytes(len));
	    break;

	case 27749:
	    delegate.setLocalizeEnvelopes(in.readBoolean());
	    break;

	case 29283:
	    delegate.addSMTPRecipient(in.readString(len));
	    break;

	case 25443:
	    delegate.addCC(in.readString(len));
	    break;

	case 25187:
	    delegate.addBCC(in.readString(len));
	    break;

        case 29795:
            // Kept so processResponse can test it against phoebePattern.
            clientType = in.readString(len);
	    delegate.setClientType(clientType);
            break;

	case 28013:
	    byte[] mimeMessage;
	    // Example: flags 3 gives 3 & 1 = 1, so the message is dot-stripped, while the builder was
	    // given 3 & ~1 = 2.
	    if ((flags & SERVER_FLAGS) != 0) {
		// In server mode the message is dot-stripped while it is read.
		ByteArrayOutputStream mime = new ByteArrayOutputStream();
		MimeUtils.dotStrip(in, len, mime);
		mimeMessage = mime.toByteArray();
	    }
	    else {
		mimeMessage = in.readBytes(len);
	    }
	    delegate.setMimeMessage(mimeMessage);
	    break;

	default:
	    super.processParameterValue(param, len, in);
	    break;
	}
    }

    /**
     * Redefines method to write Build result.
     */
    protected Response processResponse(CommandOutputStream out)
    throws Exception
    {
	if (clientType != null) {
	    Matcher m = phoebePattern.matcher(clientType);
	    if (m.matches()) {
		File file = new File(propFileName);
		String basename = file.getName();
		// Example: "conf/blue.properties" gives getName "blue.properties", and removing 11
		// characters leaves "blue".
		if (basename.endsWith(fileExt)) {
		    basename = basename.substring(0, basename.length() - fileExtLength);
		}

		HashMap map = new HashMap();
		map.put("imageProfileName", basename);
		if (logHack) {
		    log.warn("Auto setting of imageProfileName used for \"" + clientType + "\"");
		    logHack = false;
		}

		delegate.addEnvelopeConfig(map);
	    }
	}

	// Runs after the config entry above is added, so that entry is part of this build.
	Envelope envelope = delegate.build();
	short status = envelope.getStatus();
	if (status != 0) {
	    // A failed build writes no envelope fields; the base class then writes the envelope's
	    // status and error message.
	    return envelope;
	}

	/*
	 *  Write out the response.
	 */
	out.writeParameter((short) 26980, envelope.getMessageID());

	if (getProtocolVersion() >= 2) {
	    out.writeParameter((short) 24942, envelope.getAttachmentName());
	}

	byte[] env = envelope.getEnvelope();
	if (env != null) {
 	    // Stats for this command are charged with the envelope size; processCommand clears the
 	    // value after recording it.
 	    setMemUsage(env.length);
	    out.writeParameter((short) 25966, env);
	}

	if (getProtocolVersion() >= 3) {
	    String contentType = envelope.getContentType();
	    if (contentType != null) {
		out.writeParameter((short) 25460, contentType);
	    }
	}

	if (getProtocolVersion() >= 3) {
	    String locale = envelope.getLocale();
	    if (locale != null) {
		out.writeParameter((short) 27747, locale);
	    }

	    String html = envelope.getMessageBodyHTML();
	    if (html != null) {
		out.writeParameter((short) 29800, html);
	    }

	    String text = envelope.getMessageBodyText();
	    if (text != null) {
		out.writeParameter((short) 29794, text);
	    }
	}

	LocalizedEnvelope[] envelopes = envelope.getEnvelopes();
	if (envelopes != null) {
	    // Each LocalizedEnvelope is turned into bytes by the handler below.
	    out.writeParameter((short) 27749, envelopes, new LocalizedEnvelopeHandler());
	}

	return envelope;
    }

    /**
     * An inner class, not static, because it reads the enclosing command's protocol version.
     * Unlike the top-level fields, values are written without null checks, and the content type
     * only from version 3.
     */
    public class LocalizedEnvelopeHandler implements CommandOutputStream.Handler
    {
	public byte[] toByteArray(Object object)
	throws IOException
	{
	    LocalizedEnvelope envelope = (LocalizedEnvelope) object;

	    ByteArrayOutputStream data = new ByteArrayOutputStream();
	    CommandOutputStream out = new CommandOutputStream(data);
	    out.writeParameter((short) 27747, envelope.getLocale());
	    out.writeParameter((short) 29283, envelope.getRecipients());
	    out.writeParameter((short) 25966, envelope.getEnvelope());

	    if (getProtocolVersion() >= 3) {
		String contentType = envelope.getContentType();
		out.writeParameter((short) 25460, contentType);
	    }

	    out.writeParameter((short) 29800, envelope.getMessageBodyHTML());
	    out.writeParameter((short) 29794, envelope.getMessageBodyText());
	    return data.toByteArray();
	}
    }
}
