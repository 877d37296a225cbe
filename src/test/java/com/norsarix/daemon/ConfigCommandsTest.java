/*
 * Checks the configuration commands over a fresh in-process RequestThread per test, asserting on
 * each reply's numeric status and on the error text carried under code 25965. The signing test
 * signs XML and then verifies it unchanged, altered, under another address and unsigned.
 * verifyConfiguration layers a named properties file, inline text and a map over the copied
 * configuration. localizedText switches locale through the map parameter.
 */
package com.norsarix.daemon;

import static com.norsarix.daemon.KeyserverCommandsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsarix.sdk.common.local.LocalConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * BCE configuration signing, the configuration check and the localized text, through the daemon.
 */
public class ConfigCommandsTest {

    @Test
    public void signAndVerifyBceConfig() throws Exception {
        Client client = new Client();
        String xml = "<bce><server>mail.example.com</server></bce>";
        Client.Reply reply = client.send(21314, 25464, xml, 26221, "frank@example.com");
        assertEquals(0, reply.status());
        String signed = reply.text(25464);
        // The signature is inserted as a Signature element just before the closing bce tag; the
        // pattern requires its content to contain no '<'.
        assertTrue(signed, signed.matches("<bce><server>mail.example.com</server><Signature>[^<]+</Signature></bce>"));

        assertEquals(0, client.send(22082, 25464, signed, 26221, "frank@example.com").status());
        // Changing signed content gives status 2, and so does the same signed text checked under a
        // different address, so the signature is bound to the address sent under 26221.
        assertEquals(2, client.send(22082, 25464, signed.replace("mail.", "evil."), 26221, "frank@example.com").status());
        assertEquals(2, client.send(22082, 25464, signed, 26221, "gina@example.com").status());
        reply = client.send(22082, 25464, xml, 26221, "frank@example.com");
        assertEquals(1, reply.status());
        assertEquals("The BCE configuration is not signed", reply.text(25965));
    }

    @Test
    public void verifyConfiguration() throws Exception {
        Client client = new Client();
        // Writes into the temp configuration copy made by Client.setUp, where the daemon finds the
        // file by the name sent under 25968.
        FileWriter file = new FileWriter(new File(LocalConfig.getConfigPath(), "blue.properties"));
        file.write("locale=de\nreplyAll=true\nimageProfileName=blue\n");
        file.close();
        Client.Reply reply = client.send(22083, 26221, "hank@example.com", 25968, "blue.properties",
            25972, "replyAll=maybe\nattachmentName=Mail.html", 25955, map("attachmentName", "Secure.html"));
        assertEquals(0, reply.status());
        Map<String, String> config = reply.map(25955);
        // The assertions show the layering: keyServerURL comes from the appended base file, locale
        // from blue.properties, replyAll from the inline text (overriding the file's true), and
        // attachmentName from the map (overriding the inline Mail.html).
        assertEquals(Client.keyServerURL, config.get("keyServerURL"));
        assertEquals("de", config.get("locale"));
        assertEquals("maybe", config.get("replyAll"));
        assertEquals("Secure.html", config.get("attachmentName"));
    }

    @Test
    public void verifyConfigurationProblems() throws Exception {
        Client client = new Client();
        // The sender address is checked first: a malformed one gives status 5 with the address in
        // the text.
        Client.Reply reply = client.send(22083, 26221, "not an address");
        assertEquals(5, reply.status());
        assertEquals("Invalid sender address not an address", reply.text(25965));
        reply = client.send(22083, 26221, "hank@example.com", 25968, "missing.properties");
        assertEquals(2, reply.status());
        assertTrue(reply.text(25965).contains("missing.properties"));
        // Replacing keyServerURL through the map with port 1 yields status 4, so the map also
        // overrides the configured key server.
        reply = client.send(22083, 26221, "hank@example.com", 25955, map("keyServerURL", "http://127.0.0.1:1"));
        assertEquals(4, reply.status());
    }

    @Test
    public void localizedText() throws Exception {
        Client client = new Client();
        Client.Reply reply = client.send(19540);
        assertEquals(0, reply.status());
        // Compared as sets, so the order in which the locales are listed does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("en", "de")), new HashSet<String>(reply.strings(29548)));
        assertTrue(reply.text(29800).contains("You have received a secure message."));
        // Text 29800 only has to contain the sentence, while 29794 must start with it followed by
        // a newline.
        assertTrue(reply.text(29794).startsWith("You have received a secure message.\n"));

        assertTrue(client.send(19540, 25955, map("locale", "de")).text(29794).startsWith("Sie haben eine sichere Nachricht erhalten."));
        // A locale with no notification text gives status 1 rather than a fallback.
        reply = client.send(19540, 25955, map("locale", "fr"));
        assertEquals(1, reply.status());
        assertEquals("No notification text for locale fr", reply.text(25965));
    }
}
