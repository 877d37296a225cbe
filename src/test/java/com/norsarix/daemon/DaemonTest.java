/*
 * Tests the daemon two ways: as a separate JVM started with command-line options, whose first
 * output line announces its port, and in process through Client's RequestThread. start builds the
 * command from the current classpath, connect parses the announced port, and run collects all
 * output up to the exit. The tests cover version, help and bad options, status counters, log level
 * changes, stop, parameter continuation, and how unknown or oversized parameters end a connection
 * or a command.
 */
package com.norsarix.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsarix.sdk.Versions;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The daemon's start, its own commands and the protocol rules.
 */
public class DaemonTest {

    /** Starts the daemon as a user does; its output is read through the returned reader. */
    static Process start(String... args) throws Exception {
        // Reuses the test classpath so the child JVM loads the same compiled daemon and its
        // libraries.
        List<String> command = new ArrayList<String>(Arrays.asList(Client.java(), "-cp", System.getProperty("java.class.path"), EnvelopeBuilderServer.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Starts the daemon on a free port and connects to it. */
    static Client connect(Process daemon) throws Exception {
        // Only the first line is read; it must start with "listening on ", and the text after its
        // last colon is parsed as the port, so "...:40123" connects to 40123.
        String line = new BufferedReader(new InputStreamReader(daemon.getInputStream())).readLine();
        assertTrue(line, line.startsWith("listening on "));
        return new Client(Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)));
    }

    /** Runs the daemon to its exit; returns its output and exit code. */
    static String run(String... args) throws Exception {
        Process daemon = start(args);
        BufferedReader reader = new BufferedReader(new InputStreamReader(daemon.getInputStream()));
        StringBuilder output = new StringBuilder();
        // Reads until the process closes its output, then appends "exit" and the code from
        // waitFor, so callers can match the code at the end of the string.
        for (String line; (line = reader.readLine()) != null; ) {
            output.append(line).append('\n');
        }
        return output + "exit " + daemon.waitFor();
    }

    @Test
    public void startListensAndAnswers() throws Exception {
        Process daemon = start("-x", "config", "-p", "0", "-i", "127.0.0.1");
        try {
            assertEquals(0, connect(daemon).send(0).status());
        } finally {
            daemon.destroy();
        }
        // Expects exactly one version line of the form "Version X (build N, ...)" followed by exit
        // code 0.
        assertTrue(run("-v").matches("Version " + Versions.getPostXSDKVersion() + " \\(build \\d+, .*\\)\nexit 0"));
        assertTrue(run("-h").startsWith("Usage: ") && run("-h").endsWith("exit 0"));
    }

    @Test
    public void badOptionsPrintUsageError() throws Exception {
        // Each case is an option, its value and the expected message. The output must contain " -
        // message" directly followed by the usage text and end with exit code 2. The value -h
        // after -l is reported as level null rather than taken as a level name.
        String[][] cases = {
            {"-p", "x", "invalid port number x"}, {"-b", "x", "invalid listen backlog x"},
            {"-i", "no.such.host.invalid", "invalid IP address no.such.host.invalid"},
            {"-l", "bogus", "invalid logger level bogus"}, {"-m", "x", "invalid max memory value x"},
            {"-z", "", "Unknown option z"}, {"-l", "-h", "invalid logger level null"}};
        for (String[] c : cases) {
            String output = run(c[0], c[1]);
            assertTrue(output, output.contains(" - " + c[2] + "\nUsage: ") && output.endsWith("exit 2"));
        }
    }

    @Test
    public void nop() throws Exception {
        assertEquals(0, new Client().send(0).status());
    }

    @Test
    public void status() throws Exception {
        Client.Reply reply = new Client().send(21332);
        assertEquals(0, reply.status());
        assertEquals(Versions.getPostXSDKVersion().toString(), reply.text(30240));
        assertEquals(EnvelopeBuilderServer.getBuildNumber(), reply.integer(25198));
        assertEquals(EnvelopeBuilderServer.getBuildTime().getTime(), reply.number(25204));
        assertTrue(reply.integer(25460) > 0 && reply.integer(25441) == 1);
        // The RequestThread runs inside the test JVM, so the reported maximum memory must equal
        // this JVM's Runtime.maxMemory.
        assertEquals(Runtime.getRuntime().maxMemory(), reply.number(28013));
        assertTrue(reply.number(25203) >= 0 && reply.number(25190) >= 0);
    }

    @Test
    public void statusPastMaxMemory() throws Exception {
        // With the limit set by -m 1, the status command answers 665 instead of 0.
        Process daemon = start("-x", "config", "-p", "0", "-m", "1");
        try {
            Client.Reply reply = connect(daemon).send(21332);
            assertEquals(665, reply.status());
            assertEquals("Maximum memory reached", reply.text(25965));
        } finally {
            daemon.destroy();
        }
    }

    @Test
    public void logLevel() throws Exception {
        // The level command changes the root logger of this same JVM, so the old level is saved
        // here and restored in finally.
        Logger root = Logger.getRootLogger();
        Level old = root.getLevel();
        try {
            Client client = new Client();
            Client.Reply reply = client.send(19532, 27756, "warn");
            assertEquals(0, reply.status());
            // The reply returns the level that was in effect before the change.
            assertEquals(old.toString(), reply.text(27756));
            assertEquals(Level.WARN, root.getLevel());

            reply = client.send(19532, 27756, "bogus");
            assertEquals(1, reply.status());
            assertEquals("Bad level bogus", reply.text(25965));
            // A rejected level name leaves the previously set WARN in place.
            assertEquals(Level.WARN, root.getLevel());
        } finally {
            root.setLevel(old);
        }
    }

    @Test
    public void stopAnswersAndExits() throws Exception {
        // Runs twice: with only the echo data, and with a 26989 parameter carrying empty bytes
        // placed first. Each run must answer with the echo and then exit with code 0 within 30
        // seconds.
        for (Object[] immediate : new Object[][] {{}, {26989, new byte[0]}}) {
            Process daemon = start("-x", "config", "-p", "0");
            Client.Reply reply = connect(daemon).send(21316, Client.concat(immediate, 25444, "bye"));
            assertEquals(0, reply.status());
            assertEquals("bye", reply.text(25444));
            assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, daemon.exitValue());
        }
    }

    @Test
    public void clientDataEchoAndContinuation() throws Exception {
        Client client = new Client();
        assertEquals("abc", client.send(0, 25444, "abc").text(25444));

        // Parameters without a new start run the previous command again.
        client.write(25444, "def");
        // writeEnd without a new writeStart, which the comment above relies on.
        client.out.writeEnd();
        Client.Reply reply = client.read();
        assertEquals(0, reply.status());
        assertEquals("def", reply.text(25444));

        // A run without client data echoes none, for a command with an SDK request too.
        for (int command : new int[] {0, 19286}) {
            client.send(command, 25444, "ghi");
            client.write(29795, "gateway");
            client.out.writeEnd();
            assertNull(client.read().get(25444));
        }
    }

    @Test
    public void unknownParameterClosesConnection() throws Exception {
        Client client = new Client();
        try {
            // The daemon closes the connection on unknown code 12345, so the read inside send hits
            // EOFException.
            client.send(0, 12345, "x");
            fail("connection stays open");
        } catch (EOFException e) {
            // closed
        }
    }

    @Test
    public void failedParameterSkipsTheRest() throws Exception {
        Client client = new Client();
        client.out.writeStart((short) 0, (short) 7);
        // 200 << 20 is 209715200 bytes, sent as 3200 chunks of 65536 bytes, so sent reaches len
        // exactly and the declared length matches the bytes written.
        int len = 200 << 20;
        client.out.writeShort(25444);
        client.out.writeInt(len);
        byte[] chunk = new byte[1 << 16];
        for (int sent = 0; sent < len; sent += chunk.length) {
            client.out.write(chunk);
        }
        // Sent after the oversized value; the daemon must still consume it so the end marker and
        // reply stay in step.
        client.write(29795, "skipped");
        client.out.writeEnd();
        Client.Reply reply = client.read();
        // Status 666, with len in the text, assumes allocating len bytes fails in this JVM; the
        // echo under 25444 is then absent.
        assertEquals(666, reply.status());
        assertEquals("Insufficient memory to allocate bytes of size " + len, reply.text(25965));
        assertNull(reply.get(25444));
    }
}
