/*
 * Exercises building and decrypting secure envelopes through in-process RequestThreads, against
 * the key server process started by Client.setUp. mime produces a two-part message whose text line
 * starts with a doubled dot; build turns it into an envelope; and helpers from
 * KeyserverCommandsTest enroll and log in recipients, so decryption can go through the key server.
 * The tests trace status counters around builds, the fields returned on decryption, refusal
 * statuses, enrollment of an unknown recipient and per-locale envelopes.
 */
package com.norsarix.daemon;

import static com.norsarix.daemon.KeyserverCommandsTest.enroll;
import static com.norsarix.daemon.KeyserverCommandsTest.login;
import static com.norsarix.daemon.KeyserverCommandsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * BUILD and DECRYPT, through the daemon, with the key server stand-in.
 */
public class EnvelopeTest {

    /**
     * The body line starting with two dots shows dot handling: a build sent with 26220 set to 1
     * decrypts to one dot, while build() without it keeps both.
     */
    static String mime(String to) {
        return "From: ivan@example.com\r\nTo: " + to + "\r\nCc: ken@example.com\r\nSubject: Quarterly report\r\n"
            + "Sensitivity: Private\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nHello,\r\n..the numbers are attached.\r\n"
            + "--b1\r\nContent-Type: application/pdf; name=\"report.pdf\"\r\n"
            + "Content-Disposition: attachment; filename=\"report.pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
            + "JVBERi0xLjQK\r\n--b1--\r\n";
    }

    /** Builds an envelope of mime(to) for to, without offline passwords; returns it. */
    static byte[] build(Client client, String to) throws Exception {
        // Sends only the MIME text and returns the raw envelope bytes found under 25966.
        Client.Reply reply = client.send(16965, 28013, mime(to));
        assertEquals(0, reply.status());
        return reply.get(25966);
    }

    @Test
    public void buildAndDecrypt() throws Exception {
        Client client = new Client();
        Client.Reply before = client.send(21332);
        Client.Reply reply = client.send(16965, 26220, 1, 28013, mime("judy@example.com"), 26221, "ivan@example.com",
            29807, "judy@example.com", 25443, "ken@example.com", 27513, "offline-pw");
        assertEquals(0, reply.status());
        byte[] envelope = reply.get(25966);
        String messageId = reply.text(26980);
        assertEquals("SecureMessage.html", reply.text(24942));
        assertEquals("text/html; charset=UTF-8", reply.text(25460));
        assertEquals("en", reply.text(27747));
        assertTrue(reply.text(29800).contains("You have received a secure message."));
        String html = new String(envelope, "UTF-8");
        assertTrue(html.contains("Open the attachment SecureMessage.html") && !html.contains("Quarterly"));

        Client.Reply after = client.send(21332);
        // A successful build raises counter 25203 by one and counter 29555 by exactly the
        // envelope's length.
        assertEquals(before.number(25203) + 1, after.number(25203));
        assertEquals(before.number(29555) + envelope.length, after.number(29555));
        // A build without MIME text is refused with status 1. The next status shows 25203
        // unchanged and counter 25190 raised by one.
        assertEquals(1, client.send(16965, 29807, "judy@example.com").status());
        Client.Reply refused = client.send(21332);
        assertEquals(after.number(25203), refused.number(25203));
        assertEquals(after.number(25190) + 1, refused.number(25190));

        // Decrypts with the offline password that was given to the build under 27513.
        reply = client.send(17477, 25966, envelope, 27513, "offline-pw");
        assertEquals(0, reply.status());
        assertEquals(messageId, reply.text(26980));
        assertEquals("Quarterly report", reply.text(29546));
        assertEquals("ivan@example.com", reply.text(26221));
        assertEquals(Arrays.asList("judy@example.com"), reply.strings(29810));
        assertEquals(Arrays.asList("ken@example.com"), reply.strings(29795));
        assertEquals(2, reply.integer(28019));
        assertEquals(Client.keyServerURL, reply.text(27509));
        // Compared as a whole map, so the reply must carry exactly these two entries.
        assertEquals(map("replyAllowed", "true", "replyAll", "false"), reply.map(25955));
        List<Client.Reply> toc = reply.list(25697);
        assertEquals(2, toc.size());
        // The line break before the next boundary is not part of the text, and the doubled dot has
        // been reduced to one.
        assertEquals("Hello,\r\n.the numbers are attached.", toc.get(0).text(25697));
        assertEquals(0, toc.get(0).integer(26220));
        assertEquals("text/plain", toc.get(0).text(29817));
        assertEquals("%PDF-1.4\n", toc.get(1).text(25697));
        assertEquals(1, toc.get(1).integer(26220));
        assertEquals("report.pdf", toc.get(1).text(26222));
        assertEquals("application/pdf", toc.get(1).text(29817));
        assertEquals("base64", toc.get(1).text(26211));

        // Builds with the SHA-1 digest of the password under 29547 instead of the plain password;
        // decrypting with the plain password still succeeds.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest("offline-pw".getBytes("UTF-8"));
        reply = client.send(16965, 28013, mime("judy@example.com"), 29547, hash);
        assertEquals(0, client.send(17477, 25966, reply.get(25966), 27513, "offline-pw").status());
    }

    @Test
    public void decryptThroughKeyServer() throws Exception {
        Client client = new Client();
        enroll(client, "lena@example.com");
        byte[] envelope = build(client, "lena@example.com");

        Client.Reply reply = client.send(17477, 25966, envelope, 29807, "lena@example.com", 27513, "secret123");
        assertEquals(0, reply.status());
        assertEquals("Hello,\r\n..the numbers are attached.", reply.list(25697).get(0).text(25697));
        assertEquals(90, reply.integer(30564));
        // The key returned in map 27508 decrypts on its own under 29547, and a session from login
        // decrypts under 29548, with no password in either case.
        String key = reply.map(27508).get("key");

        assertEquals(0, client.send(17477, 25966, envelope, 29547, key).status());
        assertEquals(0, client.send(17477, 25966, envelope, 29548, login(client, "lena@example.com")).status());
    }

    @Test
    public void decryptRefusals() throws Exception {
        Client client = new Client();
        enroll(client, "mona@example.com");
        byte[] envelope = build(client, "mona@example.com");
        // Refusal statuses: wrong password 2, an address that is not a recipient 4, no credentials
        // 92, input that is not an envelope 91, and a wrong key under 29547 93.
        assertEquals(2, client.send(17477, 25966, envelope, 29807, "mona@example.com", 27513, "wrong").status());
        assertEquals(4, client.send(17477, 25966, envelope, 29807, "zed@example.com", 27513, "secret123").status());
        assertEquals(92, client.send(17477, 25966, envelope).status());
        assertEquals(91, client.send(17477, 25966, "<html>no envelope</html>").status());
        assertEquals(93, client.send(17477, 25966, envelope, 29547, "AAAAAAAAAAAAAAAAAAAAAA==").status());

        // With 28783 set to true, the reply carries the message id and the settings map but no
        // content list under 25697.
        Client.Reply preview = client.send(17477, 25966, envelope, 28783, true);
        assertEquals(0, preview.status());
        assertNotNull(preview.get(26980));
        assertEquals("true", preview.map(25955).get("replyAllowed"));
        assertNull(preview.get(25697));
    }

    @Test
    public void unenrolledRecipientGetsEnrollmentId() throws Exception {
        Client client = new Client();
        byte[] envelope = build(client, "nina@example.com");
        Client.Reply reply = client.send(17477, 25966, envelope, 29807, "nina@example.com", 27513, "secret123");
        // A recipient who has not enrolled gets status 7 and an id under 30069. Passing that id to
        // enroll under 28771 lets the same decryption succeed.
        assertEquals(7, reply.status());
        String uuid = reply.text(30069);
        assertTrue(client.send(17744, 25953, "nina@example.com", 30060, "en").bool(28533));

        assertEquals(0, enroll(client, "nina@example.com", 28771, uuid).status());
        assertEquals(0, client.send(17477, 25966, envelope, 29807, "nina@example.com", 27513, "secret123").status());
    }

    @Test
    public void buildRefusals() throws Exception {
        Client client = new Client();
        // Build refusals: no MIME text gives 1, MIME text without recipient headers gives 2, and a
        // session map the server rejects gives 2 with its text.
        assertEquals(1, client.send(16965, 29807, "judy@example.com").status());
        assertEquals(2, client.send(16965, 28013, "Subject: nobody\r\n\r\nHi\r\n").status());
        Client.Reply reply = client.send(16965, 28013, mime("judy@example.com"), 29548, map("session", "gone"));
        assertEquals(2, reply.status());
        assertEquals("The login session is not valid", reply.text(25965));
    }

    @Test
    public void localizedEnvelopes() throws Exception {
        Client client = new Client();
        enroll(client, "otto@example.com");
        // Two To addresses with 27749 set to true return one envelope per locale in the list under
        // 27749, each tagged with its locale under 27747.
        Client.Reply reply = client.send(16965, 28013, mime("otto@example.com, pia@example.com"), 27749, true);
        assertEquals(0, reply.status());
        List<Client.Reply> envelopes = reply.list(27749);
        assertEquals(2, envelopes.size());
        Map<String, Client.Reply> byLocale = new java.util.HashMap<String, Client.Reply>();
        for (Client.Reply envelope : envelopes) {
            byLocale.put(envelope.text(27747), envelope);
        }
        assertEquals(Arrays.asList("otto@example.com"), byLocale.get("de").strings(29283));
        assertTrue(new String(byLocale.get("de").get(25966), "UTF-8").contains("Diese Nachricht ist verschl"));
        assertTrue(byLocale.get("de").text(29794).startsWith("Sie haben"));
        // Checked as a list, so the order matters: the remaining To address comes before the Cc
        // address.
        assertEquals(Arrays.asList("pia@example.com", "ken@example.com"), byLocale.get("en").strings(29283));
        // The de envelope decrypts for its enrolled recipient with that recipient's password.
        assertEquals(0, client.send(17477, 25966, byLocale.get("de").get(25966), 29807, "otto@example.com", 27513, "secret123").status());
    }
}
