/*
 * Drives the daemon's binary command protocol from tests. send frames one command with writeStart,
 * one typed parameter per code-value pair and writeEnd, and read then collects the reply
 * parameters into a Reply map of raw bytes keyed by code. Reply's accessors decode those bytes on
 * demand as shorts, strings, numbers, arrays, nested parameter lists or maps. keyServerURL is
 * static state set by setUp, so the key server process and the configuration copy are made once
 * per JVM and shared by every Client built with the no-argument constructor.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test client of the daemon: writes commands to a RequestThread (or a started server) over a
 * loopback socket and reads the replies. setUp() starts the key server stand-in once and points
 * a copy of config/ at it.
 */
public class Client {
    /**
     * Null until setUp finishes. It doubles as the flag that setup already ran, and other tests
     * read it to compare against configured URLs.
     */
    static String keyServerURL = null;

    Socket socket;
    CommandOutputStream out;
    CommandInputStream in;

    /**
     * Synchronized so that constructors running in parallel cannot each start a key server or copy
     * the configuration twice.
     */
    static synchronized void setUp() throws Exception {
        if (keyServerURL != null) {
            return;
        }
        LocalConfig.configureLogging(null);
        final Process keyServer = new ProcessBuilder(java(), "stubs/KeyServer.java", "0").redirectErrorStream(true).start();
        // Nothing else stops the key server process, so the shutdown hook destroys it when the
        // test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(keyServer::destroy));
        String line = new BufferedReader(new InputStreamReader(keyServer.getInputStream())).readLine();
        keyServerURL = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
        File dir = Files.createTempDirectory("config").toFile();
        // Copies each entry of config/ into the temp directory, so tests can write files such as
        // blue.properties there without touching the source tree.
        for (File file : new File("config").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        // Append mode keeps the copied envelope.properties contents. The leading newline keeps the
        // new entry off the end of a last line that has no line break.
        FileWriter config = new FileWriter(new File(dir, "envelope.properties"), true);
        config.write("\nkeyServerURL=" + keyServerURL + "\n");
        config.close();
        // From here on, LocalConfig reads the temp copy that carries the key server URL.
        LocalConfig.setConfigPath(dir.getPath());
    }

    /**
     * Joins two parameter arrays: first {26989, bytes} and more {25444, "bye"} give four elements
     * in that order.
     */
    static Object[] concat(Object[] first, Object... more) {
        Object[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /**
     * Uses the running JVM's own java binary, so child processes run on the same Java
     * installation.
     */
    static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    /** Connects to a new RequestThread. */
    Client() throws Exception {
        setUp();
        // Listens on a loopback port chosen by the system, with a backlog of 1.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Connecting before accept works because the connection waits in the backlog. Calling
        // accept first on this same thread would block forever.
        connect(server.getLocalPort());
        // The accepted server side is handed to an in-process RequestThread, so the daemon code
        // runs in the test JVM.
        new RequestThread(new ThreadGroup("test"), server.accept()).start();
        // Only one connection is needed, so the listening socket is closed once it has been
        // accepted.
        server.close();
    }

    /** Connects to a started server. */
    Client(int port) throws Exception {
        // Skips setUp; the separate daemon process uses the configuration it was started with.
        connect(port);
    }

    private void connect(int port) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A reply that never arrives fails the test with SocketTimeoutException after 60 seconds
        // instead of hanging it.
        socket.setSoTimeout(60000);
        out = new CommandOutputStream(socket.getOutputStream());
        in = new CommandInputStream(socket.getInputStream());
    }

    /** Sends a command with parameters given as code, value, code, value... and reads the reply. */
    Reply send(int command, Object... params) throws Exception {
        out.writeStart((short) command, (short) 7);
        write(params);
        out.writeEnd();
        return read();
    }

    /**
     * params must alternate code and value; an odd count throws ArrayIndexOutOfBoundsException.
     * Codes are narrowed with shortValue, so they must fit in a short. The value's runtime type
     * picks the writeParameter overload, and any other non-null type fails the Map cast with
     * ClassCastException.
     */
    void write(Object... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) {
            short code = ((Number) params[i]).shortValue();
            Object value = params[i + 1];
            if (value instanceof String) {
                out.writeParameter(code, (String) value);
            } else if (value instanceof Integer) {
                out.writeParameter(code, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                out.writeParameter(code, ((Long) value).longValue());
            } else if (value instanceof Boolean) {
                out.writeParameter(code, ((Boolean) value).booleanValue());
            } else if (value instanceof byte[]) {
                out.writeParameter(code, (byte[]) value);
            } else {
                out.writeParameter(code, (Map) value);
            }
        }
    }

    Reply read() throws Exception {
        in.readStart();
        Reply reply = new Reply();
        // Each parameter is a code, a data length and that many bytes; code -12578 ends the list
        // before readEnd. A code that appears twice keeps only its last value.
        for (short code; (code = in.readParameterCode()) != -12578; ) {
            reply.put(code, in.readBytes(in.readDataLength()));
        }
        in.readEnd();
        return reply;
    }

    /** A reply's parameters by code. */
    static class Reply extends HashMap<Short, byte[]> {
        /**
         * Converts the int to a Short key, because an Integer passed to HashMap.get would never
         * equal the Short keys.
         */
        byte[] get(int code) {
            return get(Short.valueOf((short) code));
        }

        /**
         * Wraps the stored bytes in a fresh stream on each call. A missing parameter makes
         * ByteArrayInputStream throw NullPointerException, so integer, number, bool and the array
         * accessors fail on absent codes.
         */
        CommandInputStream value(int code) {
            return new CommandInputStream(new ByteArrayInputStream(get(code)));
        }

        short status() throws Exception {
            // The reply status is a short under code 29556; the tests treat 0 as success.
            return value(29556).readShort();
        }

        String text(int code) throws Exception {
            // Unlike the other accessors, returns null for an absent code, which lets tests assert
            // that a parameter was not echoed.
            return get(code) == null ? null : new String(get(code), "UTF-8");
        }

        int integer(int code) throws Exception {
            return value(code).readInt();
        }

        long number(int code) throws Exception {
            return value(code).readLong();
        }

        boolean bool(int code) throws Exception {
            return value(code).readBoolean();
        }

        /** The elements of an array parameter. */
        List<byte[]> elements(int code) throws Exception {
            List<byte[]> elements = new ArrayList<byte[]>();
            CommandInputStream data = value(code);
            // Each array element is a 4-byte length followed by that many bytes, read until
            // available() reports nothing left.
            while (data.available() > 0) {
                elements.add(data.readBytes(data.readInt()));
            }
            return elements;
        }

        List<String> strings(int code) throws Exception {
            List<String> strings = new ArrayList<String>();
            for (byte[] element : elements(code)) {
                strings.add(new String(element, "UTF-8"));
            }
            return strings;
        }

        /** The nested parameter lists of an array parameter's elements. */
        List<Reply> list(int code) throws Exception {
            List<Reply> list = new ArrayList<Reply>();
            for (byte[] element : elements(code)) {
                CommandInputStream data = new CommandInputStream(new ByteArrayInputStream(element));
                Reply reply = new Reply();
                // Inside an element, parameters repeat as a short code, an int length and the
                // bytes, the same layout read() parses, but with no end marker.
                while (data.available() > 0) {
                    reply.put(data.readShort(), data.readBytes(data.readInt()));
                }
                list.add(reply);
            }
            return list;
        }

        Map<String, String> map(int code) throws Exception {
            // Passes the whole byte length to readMap so it reads the parameter's full contents.
            return value(code).readMap(get(code).length);
        }
    }
}
