package com.norsarix.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The account commands, through the daemon, with the key server stand-in.
 */
public class KeyserverCommandsTest {

    static Map<String, String> map(String... entries) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put(entries[i], entries[i + 1]);
        }
        return map;
    }

    /** Enrolls a user with the password secret123; returns the reply. */
    static Client.Reply enroll(Client client, String address, Object... more) throws Exception {
        Object[] params = {25953, address, 26222, "Ann", 27758, "Lee", 28791, "secret123", 30060, "de",
            29537, map("1", "Rex", "2", "Oslo")};
        return client.send(17749, Client.concat(params, more));
    }

    /** Logs a user in; returns the session data. */
    static Map<String, String> login(Client client, String user) throws Exception {
        Client.Reply reply = client.send(19539, 29807, user, 27513, "secret123");
        assertEquals(0, reply.status());
        return reply.map(29548);
    }

    @Test
    public void login() throws Exception {
        Client client = new Client();
        assertEquals(0, enroll(client, "login@example.com").status());
        Client.Reply reply = client.send(19539, 29807, "login@example.com", 27513, "secret123");
        assertEquals(0, reply.status());
        assertNotNull(reply.map(29548).get("session"));
        assertTrue(reply.text(27755).contains("login%40example.com"));
        assertNull(reply.get(29541));
        assertEquals(0, reply.integer(30565));
        assertEquals(90, reply.integer(30564));
    }

    @Test
    public void wrongPasswordsSuspend() throws Exception {
        Client client = new Client();
        enroll(client, "suspend@example.com");
        for (int i = 1; i <= 3; i++) {
            Client.Reply reply = client.send(19539, 29807, "suspend@example.com", 27513, "wrong");
            assertEquals(2, reply.status());
            assertEquals("Wrong user name or password", reply.text(25965));
            assertEquals(i == 3, reply.get(29541) != null);
        }
        Client.Reply reply = client.send(19539, 29807, "suspend@example.com", 27513, "secret123");
        assertEquals(8, reply.status());
        assertTrue(reply.number(29541) > System.currentTimeMillis());
    }

    @Test
    public void keyserverVersion() throws Exception {
        Client.Reply reply = new Client().send(19286);
        assertEquals(0, reply.status());
        assertEquals("9.1.0", reply.map(27492).get("version"));
    }

    @Test
    public void unreachableKeyServer() throws Exception {
        Client.Reply reply = new Client().send(19286, 25955, map("keyServerURL", "http://127.0.0.1:1"));
        assertEquals(90, reply.status());
        assertTrue(reply.text(25965).startsWith("Key server request version failed"));
    }

    @Test
    public void enrollParams() throws Exception {
        Client client = new Client();
        Client.Reply reply = client.send(17744, 25953, "params@example.com", 30060, "de");
        assertEquals(0, reply.status());
        assertFalse(reply.bool(29557) || reply.bool(28533) || reply.bool(29029));
        assertEquals(2, reply.integer(29038));
        assertEquals(Arrays.asList("en", "de"), reply.strings(24940));
        assertEquals("In welcher Stadt sind Sie geboren?", reply.map(29553).get("2"));

        assertTrue(client.send(17744, 25953, "params@sso.example.com", 30060, "en").bool(29557));
        assertEquals(1, client.send(17744, 25953, "params@example.com", 30060, "xx").status());
    }

    @Test
    public void enrollUser() throws Exception {
        Client client = new Client();
        Client.Reply reply = enroll(client, "enroll@example.com");
        assertEquals(0, reply.status());
        assertTrue(reply.map(30309).isEmpty());
        login(client, "enroll@example.com");
    }

    @Test
    public void enrollUserValidationErrors() throws Exception {
        Client client = new Client();
        Client.Reply reply = client.send(17749, 25953, "not-an-address", 28791, "short", 30060, "xx");
        assertEquals(1, reply.status());
        assertEquals(map("emailAddress", "Invalid address", "firstName", "Required", "lastName", "Required",
            "password", "At least 8 characters with letters and digits", "locale", "Unknown locale xx"), reply.map(30309));

        reply = enroll(client, "answers@example.com", 29537, map("1", "Rex"), 28771, "no-such-id");
        assertEquals(map("securityAnswers", "2 security questions must be answered", "enrollUUID", "Unknown enrollment id"), reply.map(30309));

        enroll(client, "twice@example.com");
        assertEquals(map("emailAddress", "Already enrolled"), enroll(client, "twice@example.com").map(30309));
    }

    @Test
    public void userAuthInfo() throws Exception {
        Client client = new Client();
        Client.Reply reply = client.send(16713, 25953, "carl@sso.example.com", 25459, "http://127.0.0.1/acs");
        assertEquals(0, reply.status());
        assertTrue(reply.bool(29557));
        assertEquals("2.0", reply.text(29558));
        assertEquals("urn:example:idp", reply.text(28777));
        assertEquals("http://127.0.0.1/acs", reply.text(25459));
        assertEquals("http://localhost/idp/sso?RelayState=http%3A%2F%2F127.0.0.1%2Facs", reply.text(28533));
        assertEquals("mail", reply.text(25966));

        reply = client.send(16713, 25953, "carl@example.com");
        assertFalse(reply.bool(29557));
        assertNull(reply.get(28789));
    }

    @Test
    public void userSessionStatus() throws Exception {
        Client client = new Client();
        String saml = "<samlp:Response><saml:Issuer>%s</saml:Issuer><saml:Subject><saml:NameID>dana@sso.example.com</saml:NameID></saml:Subject></samlp:Response>";
        String valid = Base64.getEncoder().encodeToString(String.format(saml, "urn:example:idp").getBytes("UTF-8"));
        String forged = Base64.getEncoder().encodeToString(String.format(saml, "urn:other").getBytes("UTF-8"));
        assertTrue(client.send(16725, 25953, "dana@sso.example.com", 29554, valid).bool(30322));
        assertFalse(client.send(16725, 25953, "dana@sso.example.com", 29554, forged).bool(30322));
        assertFalse(client.send(16725, 25953, "eve@sso.example.com", 29554, valid).bool(30322));

        enroll(client, "session@example.com");
        Map<String, String> session = login(client, "session@example.com");
        assertTrue(client.send(16725, 25953, "session@example.com", 29548, session).bool(30322));
        assertFalse(client.send(16725, 25953, "session@example.com", 29548, map("session", "gone")).bool(30322));
        assertEquals(1, client.send(16725, 25953, "session@example.com").status());
    }

    @Test
    public void activateKey() throws Exception {
        Client client = new Client();
        Client.Reply reply = client.send(16715, 24939, "K7Q2-9XWA-33LM", 25953, "nobody@example.com", 25953, "it@example.com");
        assertEquals(0, reply.status());
        assertNotNull(reply.text(29803));
        assertNotNull(reply.text(26721));

        assertEquals(4, client.send(16715, 24939, "K7Q2-9XWA-33LM", 25953, "it@example.com").status());
        assertEquals(4, client.send(16715, 24939, "P4ZT-81QD-MM20", 25953, "it@example.com").status());
        assertEquals(3, client.send(16715, 24939, "NO-SUCH-KEY", 25953, "it@example.com").status());
    }
}
