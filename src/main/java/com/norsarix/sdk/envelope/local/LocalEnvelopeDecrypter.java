/*
 * Turns an envelope, bytes that hold hidden HTML input fields, into a decrypted LocalPayload.
 * decrypt reads the fields with parse and copies the message id, key server URL and config. It
 * then finds the AES message key: from a Base64 session key, from a password wrap opened through
 * unwrap and kek, or from the key server's getKey reply. That key opens the "message" field with
 * crypt, and addParts flattens the resulting MIME message into table-of-contents entries. Failures
 * come back as payload statuses: 91 for an unparsable envelope, 92 for no key, 93 when the key
 * does not open the message.
 */
package com.norsarix.sdk.envelope.local;

import com.norsarix.sdk.common.LoginSessionRequest;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalResponse;
import com.norsarix.sdk.envelope.Payload;
import com.norsarix.sdk.envelope.TOC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Decrypts an envelope with an offline password, a session key, or the message key that the
 * key server gives a recipient who logs in or has a login session.
 */
public class LocalEnvelopeDecrypter extends LocalRequest implements LoginSessionRequest
{
    public static final String Ident = "$Id: LocalEnvelopeDecrypter.java,v 1.1 2026-12-12 pxdaemon Exp $";

    private static final SecureRandom random = new SecureRandom();
    /**
     * Matches one hidden input element with a double-quoted name and value in exactly this
     * spacing; any other text in the envelope is ignored.
     */
    private static final Pattern field = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">");

    private String charset = "UTF-8";
    private byte[] envelope = null;
    private String password = null;
    private String sessionKey = null;
    private String recipient = null;
    private boolean parseOnly = false;

    public void setEnvelopeCharset(String charset) { this.charset = charset; }
    public void setEnvelope(byte[] envelope) { this.envelope = envelope; }
    public void setPassword(String password) { this.password = password; }
    public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public void setParseOnly(boolean parseOnly) { this.parseOnly = parseOnly; }

    /**
     * Handled failures are reported through the payload's status, while exceptions outside the
     * parse and decrypt checks, such as bad Base64 or malformed MIME, propagate.
     */
    public Payload decrypt() throws Exception {
	LocalPayload payload = new LocalPayload(getClientData(), new HashMap());
	LocalResponse fields;
	try {
	    fields = new LocalResponse(null, parse(envelope, charset));
	}
	catch (Exception e) {
	    return payload.fail(91, "Not an envelope: " + e.getMessage());
	}
	payload.messageID = fields.get("messageId");
	payload.keyServerURL = fields.get("keyServerURL");
	payload.envelopeConfig = fields.getMap("config");
	// With parseOnly no key is sought, so callers can read the header fields without any
	// credentials.
	if (parseOnly) {
	    return payload;
	}

	byte[] key = null;
	// A session key takes precedence: the password is not tried locally, and because key is then
	// set, the key server is not asked either.
	if (sessionKey != null) {
	    key = Base64.getDecoder().decode(sessionKey);
	}
	else if (password != null) {
	    // Tries the password against the envelope's own wraps before any network call.
	    key = unwrap(fields.getArray("wraps"), sha1(password));
	}
	// Reached when no wrap opened, or none exists, but a password or the inherited login session
	// can still identify the recipient to the key server.
	if (key == null && (password != null || loginSession != null)) {
	    keyServerURL = payload.keyServerURL;
	    params.put("messageId", payload.messageID);
	    params.put("user", recipient);
	    params.put("password", password);
	    Properties reply = post("getKey");
	    // Merges the reply into the payload, so the status checked next is the key server's.
	    payload.setKeyServerResponse(reply);
	    if (payload.getStatus() != 0) {
		return payload;
	    }
	    key = Base64.getDecoder().decode(reply.getProperty("key"));
	}
	if (key == null) {
	    return payload.fail(92, password == null ? "No password, session key or login session" : "Wrong password");
	}

	MimeMessage message;
	try {
	    // The field is Base64 of IV, ciphertext and tag; a wrong key fails the GCM tag check with
	    // a GeneralSecurityException, reported as status 93.
	    message = parseMessage(crypt(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(fields.get("message"))));
	}
	catch (GeneralSecurityException e) {
	    return payload.fail(93, "The session key does not open the message");
	}
	List toc = new ArrayList();
	// Collects every non-multipart part, depth first, in MIME order.
	addParts(message, toc);
	payload.data = (TOC[]) toc.toArray(new TOC[toc.size()]);
	// Maps the Sensitivity header to 1, 2 or 3 for Personal, Private or Company-Confidential; a
	// missing or other value gives indexOf -1, so 0.
	payload.messageSensitivity = Arrays.asList("Personal", "Private", "Company-Confidential").indexOf(message.getHeader("Sensitivity", null)) + 1;
	String[] from = addresses(message.getFrom());
	// Several From addresses are joined with commas and no spaces.
	payload.from = from == null ? null : String.join(",", from);
	payload.subject = message.getSubject();
	payload.toRecipients = addresses(message.getRecipients(Message.RecipientType.TO));
	payload.ccRecipients = addresses(message.getRecipients(Message.RecipientType.CC));
	return payload;
    }

    /**
     * Adds a table of contents entry for each body and attachment part.
     */
    private static void addParts(Part part, List toc) throws Exception {
	if (part.isMimeType("multipart/*")) {
	    Multipart multipart = (Multipart) part.getContent();
	    for (int i = 0; i < multipart.getCount(); i++) {
		addParts(multipart.getBodyPart(i), toc);
	    }
	    return;
	}
	Entry entry = new Entry();
	ByteArrayOutputStream data = new ByteArrayOutputStream();
	InputStream in = part.getInputStream();
	byte[] buffer = new byte[8192];
	// Copies the decoded content until read stops giving bytes at the end of the stream.
	for (int n; (n = in.read(buffer)) > 0; ) {
	    data.write(buffer, 0, n);
	}
	entry.data = data.toByteArray();
	entry.origFileName = part.getFileName();
	// Keeps only the last path element of the sender's name, so "docs/a.pdf" becomes "a.pdf",
	// while origFileName keeps it as sent.
	entry.fileName = entry.origFileName == null ? null : new File(entry.origFileName).getName();
	// An attachment disposition or any file name gives 1; a nameless inline part gives 0.
	entry.flags = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || entry.origFileName != null ? 1 : 0;
	// Drops parameters, so "text/plain; charset=UTF-8" gives "text/plain".
	entry.type = new ContentType(part.getContentType()).getBaseType();
	entry.encoding = ((MimePart) part).getEncoding();
	toc.add(entry);
    }

    /**
     * A MIME part of the message; flags 1 for an attachment, 0 for the body.
     */
    static class Entry implements TOC
    {
	byte[] data;
	int flags;
	String fileName;
	String origFileName;
	String type;
	String encoding;

	public byte[] getData() { return data; }
	public int getFlags() { return flags; }
	public String getFileName() { return fileName; }
	public String getOrigFileName() { return origFileName; }
	public String getType() { return type; }
	public String getEncoding() { return encoding; }
    }

    /**
     * Returns the message key from the first wrap that the password hash opens, or null.
     */
    private static byte[] unwrap(String[] wraps, byte[] hash) {
	for (int i = 0; wraps != null && i < wraps.length; i++) {
	    byte[] wrap = Base64.getDecoder().decode(wraps[i]);
	    try {
		return crypt(Cipher.DECRYPT_MODE, kek(hash, Arrays.copyOf(wrap, 16)), Arrays.copyOfRange(wrap, 16, wrap.length));
	    }
	    catch (GeneralSecurityException e) {
		// Another password's wrap.
	    }
	}
	return null;
    }

    /**
     * Returns the fields of an envelope.
     */
    public static Map parse(byte[] envelope, String charset) throws IOException {
	Map fields = new HashMap();
	Matcher m = field.matcher(new String(envelope, charset));
	while (m.find()) {
	    fields.put(unescape(m.group(1)), unescape(m.group(2)));
	}
	if (fields.get("messageId") == null) {
	    throw new IOException("no message id");
	}
	return fields;
    }

    static MimeMessage parseMessage(byte[] mime) throws Exception {
	return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
    }

    static String[] addresses(Address[] list) {
	if (list == null) {
	    return null;
	}
	String[] addresses = new String[list.length];
	for (int i = 0; i < list.length; i++) {
	    // Keeps only the bare address without any personal name; each entry must be an
	    // InternetAddress.
	    addresses[i] = ((InternetAddress) list[i]).getAddress();
	}
	return addresses;
    }

    /**
     * Hashes the password's UTF-8 bytes; the 20-byte result is what kek takes.
     */
    static byte[] sha1(String password) throws GeneralSecurityException, IOException {
	return MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
    }

    /**
     * Derives the key that wraps the message key from a password's SHA-1 hash and a salt.
     */
    static byte[] kek(byte[] hash, byte[] salt) throws GeneralSecurityException {
	MessageDigest digest = MessageDigest.getInstance("SHA-256");
	digest.update(salt);
	// Hashes the salt, then the password hash, with SHA-256 and keeps the first 16 of the 32 bytes
	// as an AES-128 key.
	return Arrays.copyOf(digest.digest(hash), 16);
    }

    static byte[] random(int length) {
	byte[] bytes = new byte[length];
	random.nextBytes(bytes);
	return bytes;
    }

    /**
     * AES-GCM with a 16 byte key; encrypted data starts with its 12 byte IV.
     */
    static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
	Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
	boolean encrypt = mode == Cipher.ENCRYPT_MODE;
	byte[] iv = encrypt ? random(12) : Arrays.copyOf(data, 12);
	cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
	byte[] result = encrypt ? cipher.doFinal(data) : cipher.doFinal(data, 12, data.length - 12);
	if (!encrypt) {
	    return result;
	}
	byte[] out = Arrays.copyOf(iv, 12 + result.length);
	System.arraycopy(result, 0, out, 12, result.length);
	return out;
    }

    /**
     * "&" is replaced first, so the entities inserted after it are not escaped again.
     */
    static String escape(String text) {
	return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<", undoing escape
     * exactly.
     */
    static String unescape(String text) {
	return text.replace("&gt;", ">").replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
