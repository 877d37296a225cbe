package com.norsarix.daemon;

import static com.norsarix.daemon.KeyserverCommandsTest.enroll;
import static com.norsarix.daemon.KeyserverCommandsTest.map;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Get and set message information, through the daemon, with the key server stand-in.
 */
public class MessageInfoTest {

    /** Enrolls a sender and has it build a message to three recipients; returns the BUILD reply. */
    static Client.Reply build(Client client, String sender, String... recipients) throws Exception {
        enroll(client, sender);
        Client.Reply reply = client.send(16965, 28013, EnvelopeTest.mime(recipients[0]), 26221, sender,
            29807, recipients[0], 29807, recipients[1], 29807, recipients[2]);
        assertEquals(0, reply.status());
        return reply;
    }

    static List<String> addresses(Client.Reply reply) throws Exception {
        List<String> addresses = new ArrayList<String>();
        for (Client.Reply recipient : reply.list(29289)) {
            addresses.add(recipient.map(25697).get("address"));
        }
        return addresses;
    }

    @Test
    public void getMessageInfo() throws Exception {
        Client client = new Client();
        Client.Reply built = build(client, "quinn@example.com", "r1@example.com", "r2@example.com", "r3@example.com");
        Client.Reply reply = client.send(19785, 26980, built.text(26980), 26221, "quinn@example.com", 27513, "secret123");
        assertEquals(0, reply.status());
        assertEquals(built.text(26980), reply.text(26980));
        assertEquals(Arrays.asList("r1@example.com", "r2@example.com", "r3@example.com"), addresses(reply));
        assertEquals("false", reply.list(29289).get(0).map(25697).get("opened"));
        assertEquals(3, reply.integer(28024));
        assertEquals(0, reply.integer(29545));
        assertEquals(90, reply.integer(30564));

        byte[] hash = MessageDigest.getInstance("SHA-1").digest("secret123".getBytes("UTF-8"));
        reply = client.send(19785, 25966, built.get(25966), 26221, "quinn@example.com", 29547, hash,
            28024, 2, 29545, 1, 29542, "address", 24947, false);
        assertEquals(0, reply.status());
        assertEquals(Arrays.asList("r2@example.com", "r1@example.com"), addresses(reply));
        assertEquals(3, reply.integer(28024));
        assertEquals(1, reply.integer(29545));

        enroll(client, "r1@example.com");
        reply = client.send(19785, 26980, built.text(26980), 26221, "r1@example.com", 27513, "secret123");
        assertEquals(4, reply.status());
        assertEquals(2, client.send(19785, 26980, built.text(26980), 26221, "quinn@example.com", 27513, "wrong").status());
    }

    @Test
    public void setMessageInfo() throws Exception {
        Client client = new Client();
        Client.Reply built = build(client, "rita@example.com", "s1@example.com", "s2@example.com", "s3@example.com");
        Object[] sender = {26980, built.text(26980), 26221, "rita@example.com", 27513, "secret123"};
        assertEquals(0, client.send(21321, Client.concat(sender, 29549, "Recalled")).status());
        assertEquals(0, client.send(21321, Client.concat(sender, 29807, "s2@example.com", 27763, true)).status());
        assertEquals(0, client.send(21321, Client.concat(sender, 29807, "s3@example.com", 25956, 1000L,
            29289, map("address", "s3@example.com", "note", "overdue"))).status());

        Client.Reply reply = client.send(19785, sender);
        List<Client.Reply> recipients = reply.list(29289);
        Map<String, String> s1 = recipients.get(0).map(25697);
        assertEquals(Arrays.asList("Recalled", "false", "0"), Arrays.asList(s1.get("statusMessage"), s1.get("lock"), s1.get("expiryDate")));
        assertEquals("true", recipients.get(1).map(25697).get("lock"));
        Map<String, String> s3 = recipients.get(2).map(25697);
        assertEquals(Arrays.asList("1000", "overdue"), Arrays.asList(s3.get("expiryDate"), s3.get("note")));

        for (String recipient : new String[] {"s1@example.com", "s2@example.com", "s3@example.com"}) {
            enroll(client, recipient);
        }
        Object[] decrypt = {25966, built.get(25966), 27513, "secret123", 29807};
        assertEquals(0, client.send(17477, Client.concat(decrypt, "s1@example.com")).status());
        assertEquals(5, client.send(17477, Client.concat(decrypt, "s2@example.com")).status());
        assertEquals(6, client.send(17477, Client.concat(decrypt, "s3@example.com")).status());
        assertEquals("true", client.send(19785, sender).list(29289).get(0).map(25697).get("opened"));

        reply = client.send(21321, 26980, built.text(26980), 26221, "s1@example.com", 27513, "secret123", 27763, false);
        assertEquals(4, reply.status());
        assertEquals(4, client.send(21321, Client.concat(sender, 29807, "stranger@example.com")).status());
    }
}
