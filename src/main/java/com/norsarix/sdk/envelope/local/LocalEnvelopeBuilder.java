/*
 * Makes an envelope in one build() call after the setters. Sender and recipients come from the
 * message headers when none were set. build() registers a new 16-byte key with the key server,
 * encrypts the message with that key, and wraps the key once for each stored password hash under a
 * salted key-encryption key. All resulting fields become hidden inputs of an HTML form, made once
 * for the configured locale and, if requested, once more for each recipient locale group.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.LocalizedEnvelope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.mail.internet.MimeMessage;

/**
 * Builds an envelope: encrypts a MIME message under a new key, registers the key with the key
 * server for the sender and recipients, wraps it for each offline password, and makes an HTML
 * attachment of it with the instructions of the configured locale.
 */
public class LocalEnvelopeBuilder extends LocalRequest implements LoginSessionRequest
{
    public static final String Ident = "$Id: LocalEnvelopeBuilder.java,v 1.1 2026-12-12 pxdaemon Exp $";

    private String from = null;
    private List recipients = new ArrayList();
    private List passwordHashes = new ArrayList();
    private boolean localizeEnvelopes = false;
    private byte[] mimeMessage = null;

    /**
     * Flags are not kept on the builder; they travel to the key server as the request field flags.
     */
    public void setFlags(int flags) { params.put("flags", String.valueOf(flags)); }
    public void setFrom(String from) { this.from = from; }
    public void addTo(String address) { recipients.add(address); }
    /**
     * To, CC, BCC and SMTP recipients all go into the one recipients list.
     */
    public void addCC(String address) { recipients.add(address); }
    public void addBCC(String address) { recipients.add(address); }
    public void addSMTPRecipient(String address) { recipients.add(address); }
    public void addOfflineEnvelopeSHAedPassword(byte[] hash) { passwordHashes.add(hash); }
    public void setLocalizeEnvelopes(boolean localize) { localizeEnvelopes = localize; }
    public void setMimeMessage(byte[] mimeMessage) { this.mimeMessage = mimeMessage; }

    public void addOfflineEnvelopePassword(String password) throws Exception {
	// Hashed through LocalEnvelopeDecrypter.sha1, so it joins the same list as hashes given
	// directly.
	passwordHashes.add(LocalEnvelopeDecrypter.sha1(password));
    }

    public Envelope build() throws Exception {
	LocalEnvelope envelope = new LocalEnvelope();
	envelope.clientData = getClientData();
	// Checked before parsing, with status 1 and no key server call.
	if (mimeMessage == null) {
	    return fail(envelope, 1, "No message");
	}
	MimeMessage message = LocalEnvelopeDecrypter.parseMessage(mimeMessage);
	// Only the first From address is used, and only when no sender was set.
	String[] headers = LocalEnvelopeDecrypter.addresses(message.getFrom());
	if (from == null && headers != null) {
	    from = headers[0];
	}
	headers = LocalEnvelopeDecrypter.addresses(message.getAllRecipients());
	// Header recipients are taken only when none were added explicitly; explicit recipients
	// replace the header ones and are not merged with them.
	if (recipients.isEmpty() && headers != null) {
	    recipients.addAll(Arrays.asList(headers));
	}
	if (recipients.isEmpty()) {
	    return fail(envelope, 2, "No recipients");
	}

	// A new key for each build, sent Base64-encoded to the key server with the sender and the
	// comma joined recipients.
	byte[] key = LocalEnvelopeDecrypter.random(16);
	params.put("from", from);
	params.put("recipients", String.join(",", recipients));
	params.put("key", Base64.getEncoder().encodeToString(key));
	Properties reply = post("registerMessage");
	// Any non-zero status, including 90 when the key server can't be asked, ends the build with
	// that status and message.
	if (!"0".equals(reply.getProperty("status"))) {
	    return fail(envelope, Integer.parseInt(reply.getProperty("status")), reply.getProperty("errorMessage"));
	}

	Properties config = getConfig();
	// Insertion order fixes the order of the form's hidden inputs: messageId, keyServerURL,
	// message, wraps, then the config fields.
	Map fields = new LinkedHashMap();
	fields.put("messageId", reply.getProperty("messageId"));
	fields.put("keyServerURL", config.getProperty("keyServerURL"));
	fields.put("message", Base64.getEncoder().encodeToString(LocalEnvelopeDecrypter.crypt(Cipher.ENCRYPT_MODE, key, mimeMessage)));
	List wraps = new ArrayList();
	for (Iterator it = passwordHashes.iterator(); it.hasNext(); ) {
	    // Each password gets its own salt, which feeds kek together with the hash.
	    byte[] salt = LocalEnvelopeDecrypter.random(16);
	    byte[] wrap = LocalEnvelopeDecrypter.crypt(Cipher.ENCRYPT_MODE, LocalEnvelopeDecrypter.kek((byte[]) it.next(), salt), key);
	    // copyOf pads the 16 salt bytes with zeros to the full length, and arraycopy then writes
	    // the wrap after them. For example, a 32-byte wrap gives 48 bytes, or 64 Base64
	    // characters.
	    byte[] saltedWrap = Arrays.copyOf(salt, 16 + wrap.length);
	    System.arraycopy(wrap, 0, saltedWrap, 16, wrap.length);
	    wraps.add(Base64.getEncoder().encodeToString(saltedWrap));
	}
	// Base64 output has no commas, so the wraps split back apart on them; with no passwords the
	// field is empty.
	fields.put("wraps", String.join(",", wraps));
	for (Iterator it = config.stringPropertyNames().iterator(); it.hasNext(); ) {
	    String name = (String) it.next();
	    // Only configuration keys starting with reply, plus imageProfileName, go into the
	    // envelope, as config.NAME.
	    if (name.startsWith("reply") || name.equals("imageProfileName")) {
		fields.put("config." + name, config.getProperty(name));
	    }
	}

	String locale = config.getProperty("locale", "en");
	envelope.messageID = reply.getProperty("messageId");
	envelope.attachmentName = config.getProperty("attachmentName", "SecureMessage.html");
	// The outer envelope always carries the attachment in the configured locale for every
	// recipient, even when localized envelopes are made as well.
	fill(envelope, fields, locale, recipients);
	if (localizeEnvelopes) {
	    Map byLocale = new LinkedHashMap();
	    for (Iterator it = recipients.iterator(); it.hasNext(); ) {
		String recipient = (String) it.next();
		// The key server may name a recipient's locale as locales.ADDRESS; a locale that is
		// missing or has no texts falls back to the configured one. For example, with en
		// configured, a recipient given de (which has texts) and one given nothing form the groups
		// de and en, in order of first appearance.
		String recipientLocale = reply.getProperty("locales." + recipient);
		if (recipientLocale == null || LocalConfig.getTexts(recipientLocale) == null) {
		    recipientLocale = locale;
		}
		if (!byLocale.containsKey(recipientLocale)) {
		    byLocale.put(recipientLocale, new ArrayList());
		}
		((List) byLocale.get(recipientLocale)).add(recipient);
	    }
	    List envelopes = new ArrayList();
	    for (Iterator it = byLocale.entrySet().iterator(); it.hasNext(); ) {
		Map.Entry entry = (Map.Entry) it.next();
		LocalEnvelope localized = new LocalEnvelope();
		// Every localized envelope shares the same fields, and so the same key and ciphertext;
		// only texts and recipients differ, and status, messageID and clientData stay unset.
		fill(localized, fields, (String) entry.getKey(), (List) entry.getValue());
		envelopes.add(localized);
	    }
	    envelope.envelopes = (LocalizedEnvelope[]) envelopes.toArray(new LocalizedEnvelope[envelopes.size()]);
	}
	return envelope;
    }

    /**
     * Makes the HTML attachment for the recipients of a locale, with that locale's texts.
     */
    private void fill(LocalEnvelope envelope, Map fields, String locale, List recipients) throws IOException {
	// A locale with no text file gives empty texts: no bodies and empty instructions, but the
	// attachment is still made.
	Properties texts = LocalConfig.getTexts(locale);
	if (texts == null) {
	    texts = new Properties();
	}
	envelope.locale = locale;
	envelope.recipients = (String[]) recipients.toArray(new String[recipients.size()]);
	envelope.messageBodyHTML = texts.getProperty("messageBodyHTML");
	envelope.messageBodyText = texts.getProperty("messageBodyText");
	StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Secure Message</title></head><body>\n<p>");
	html.append(LocalEnvelopeDecrypter.escape(texts.getProperty("instructions", ""))).append("</p>\n<form method=\"post\">\n");
	for (Iterator it = fields.entrySet().iterator(); it.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) it.next();
	    // Keys and values pass through LocalEnvelopeDecrypter.escape before going into the
	    // attribute text.
	    html.append("<input type=\"hidden\" name=\"").append(LocalEnvelopeDecrypter.escape((String) entry.getKey()));
	    html.append("\" value=\"").append(LocalEnvelopeDecrypter.escape((String) entry.getValue())).append("\">\n");
	}
	// Encoded as UTF-8 to match the meta charset and LocalEnvelope's default content type.
	envelope.envelope = html.append("</form></body></html>\n").toString().getBytes("UTF-8");
    }

    /**
     * Puts the failure on the envelope under construction and returns it, so callers learn of a
     * failure from getStatus() rather than from an exception.
     */
    private Envelope fail(LocalEnvelope envelope, int status, String message) {
	envelope.status = (short) status;
	envelope.errorMessage = message;
	return envelope;
    }
}
