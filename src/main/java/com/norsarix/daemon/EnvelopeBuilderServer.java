/*
 * Runs the daemon's TCP front end: start parses command-line options, sets up logging and the
 * configuration path, binds a server socket, then loops on accept and starts one RequestThread per
 * connection in a shared thread group. The static fields link start to stop. When stop is called
 * from another thread, it records a cleanup task and closes the socket, which makes the blocked
 * accept throw a SocketException. That ends the loop, runs the shutdown handling for the request
 * thread group and then the recorded cleanup. Bad options or a socket that cannot be bound print
 * usage and end the process.
 */
package com.norsarix.daemon;

import com.norsarix.sdk.Versions;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.util.NotificationBranding;
import com.norsarix.util.Version;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p> This is the PostXpress Envelope Builder server.</p>
 * The PostXpress Daemon (pxdaemon) communicates over a TCP socket using an
 * internal protocol.  The daemon can be configured
 * using a command line interface.  See the help (-h option) for details.
 *
 */
public class EnvelopeBuilderServer {

    public static final String Ident = "$Id: EnvelopeBuilderServer.java,v 1.31 2016-03-24 12:07:30 mjones Exp $";

    private static final Logger log = Logger.getLogger(EnvelopeBuilderServer.class);
    private static final Version version = Versions.getPostXSDKVersion();
    private static final int defaultPort = 53007;
    private static final String defaultConfig = "postx_config";
    /**
     * Shared between start, which binds and accepts on it, and stop, which closes it to end the
     * accept loop.
     */
    private static ServerSocket serverSocket = null;
    private static ThreadGroup requestThreads = null;

    /**
     * Recorded by stop and run by start after the accept loop ends; it stays null if the loop ends
     * without stop having been called.
     */
    private static Runnable cleanup = null;

    public static Version getVersion() {
        return version;
    }

    /**
     * Prefers the release build number when it parses to a positive int. A null, non-numeric or
     * non-positive value such as "0" or "abc" falls back to the SDK's own build number, while "42"
     * returns 42.
     */
    public static int getBuildNumber() {
        try {
            int build = Integer.parseInt(Versions.getRelengBuildNumber());
            if (build > 0) {
                return build;
            }
        } catch (NumberFormatException e) {
        }
        return Versions.getBuildNumber();
    }

    public static Date getBuildTime() {
        return Versions.getBuildTime();
    }

    /**
     * Prints to standard output and never returns: it exits with status 0 when there is no error,
     * as for -h, and with status 2 when an error message is given.
     */
    private static void usage(String name, String error) {
        PrintStream p = System.out;

        if (error != null) {
            p.println(name + " - " + error);
        }

        p.println("Usage: " + name + " [options...]");
        p.println("where options are:");
        p.println("--port,      -p <port>    Socket port to listen on (Default: " + defaultPort + ")");
        p.println("--interface, -i <IP>      IP of interface to listen on");
        p.println("--backlog,   -b <backlog> Listen backlog");
        p.println("--config,    -x <dir>     Directory of " + NotificationBranding.getServiceName() + " configuration file");
        p.println("                          (Default: " + defaultConfig + ")");

        p.println("--log,       -l <level>   Turn on logging with the specified level");
        p.println("                          ALL   - All messages");
        p.println("                          DEBUG - Fine grained informational messages");
        p.println("                          INFO  - Informational messages");
        p.println("                          WARN  - Potentially harmful messages");
        p.println("                          ERROR - Error event messages (default)");
        p.println("                          FATAL - Severe error events messages");
        p.println("                          OFF  -  No messages");
        p.println("--max,      -m <MB>       Maximum memory allowed in megabytes");
        p.println("--version,  -v            Display the version and exit");
        p.println("--help,     -h            Display this help page");
        System.exit((error == null) ? 0 : 2);
    }

    /**
     * Setting cleanup before closing matters: closing makes accept in start throw, and start reads
     * cleanup right after, so the task must already be in place.
     */
    static synchronized void stop(Runnable cleaner) {
        cleanup = cleaner;
        try {
            serverSocket.close();
        } catch (IOException e) {
            log.error("Unable to closing server socket", e);
        }
    }

    /**
     * Maps each long option name to its short letter so both spellings reach the same switch case;
     * --port and -p, for example, both yield 'p'.
     */
    private static final Map longOpts = new HashMap() {
        {
            put("backlog", new Character('b'));
            put("config", new Character('x'));
            put("help", new Character('h'));
            put("interface", new Character('i'));
            put("log", new Character('l'));
            put("max", new Character('m'));
            put("port", new Character('p'));
            put("version", new Character('v'));
        }
    };
    private static final String shortOpts = ":b:x:hi:l:m:p:v";

    /**
     * Start Envelope Builder server.
     */
    public static void start(String name, String[] args) {
        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            int i = 0;
            InetAddress intf = null;
            int port = defaultPort;
            String configDir = defaultConfig;
            int backlog = 0;
            Level level = null;
            boolean showUsage = false;
            String usageError = null;

            // Parsing stops at the first error because showUsage is checked here, so later
            // arguments are never looked at.
            while (!showUsage && i < args.length) {
                // Parse a single parameter at a time.
                int arg = 0;

                // Test if an option is a long option.
                if (args[i].startsWith("--")) {
                    // An unknown long name leaves arg at 0, as do a bare word and a dash argument
                    // longer than two characters such as -pv; all of these reach the default case.
                    Character ch = (Character) longOpts.get(args[i].substring(2));
                    if (ch != null) {
                        arg = ch.charValue();
                    }
                } else if (args[i].startsWith("-") && args[i].length() == 2) {
                    arg = args[i].charAt(1);
                }
                i++;

                // get optional parameter
                String optionValue = null;
                // Any following argument that does not start with "-" is taken as the value, even
                // for options such as -h that take none. A missing value stays null, so -x with no
                // value sets configDir to null.
                if (i < args.length && !args[i].startsWith("-")) {
                    optionValue = args[i];
                    i++;
                }

                switch (arg) {
                    case 'p':
                        try {
                            // A missing value reaches parseInt as null, which throws
                            // NumberFormatException, so -p alone reports "invalid port number
                            // null". Port 0 is accepted and lets the socket pick a free port.
                            port = Integer.parseInt(optionValue);
                            if (port < 0) {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException e) {
                            usageError = "invalid port number " + optionValue;
                            showUsage = true;
                        }
                        break;

                    case 'v':
                        // Exits at once, before logging or the socket are set up, even if other
                        // options follow.
                        System.out.println("Version " + Versions.getPostXSDKVersion(true));
                        System.exit(0);
                        break;

                    case 'x':
                        configDir = optionValue;
                        break;

                    case 'b':
                        try {
                            // A backlog of 0, the default here, makes ServerSocket use its own
                            // default queue length.
                            backlog = Integer.parseInt(optionValue);
                            if (backlog < 0) {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException e) {
                            usageError = "invalid listen backlog " + optionValue;
                            showUsage = true;
                        }
                        break;

                    case 'i':
                        try {
                            // With no value, getByName(null) yields the loopback address, so -i
                            // alone binds to loopback only. A host name is resolved here rather
                            // than rejected.
                            intf = InetAddress.getByName(optionValue);
                        } catch (UnknownHostException e) {
                            usageError = "invalid IP address " + optionValue;
                            showUsage = true;
                        }
                        break;

                    case 'l':
                        // toLevel with a null default returns null for an unknown name, so both a
                        // missing value and a name like "verbose" are reported as invalid. The
                        // name is uppercased first, so "debug" is accepted.
                        level = optionValue == null ? null : Level.toLevel(optionValue.toUpperCase(), null);
                        if (level == null) {
                            usageError = "invalid logger level " + optionValue;
                            showUsage = true;
                        }
                        break;

                    case 'm':
                        // Convert MB to bytes
                        try {
                            long maxMemory = Long.parseLong(optionValue);
                            if (maxMemory < 0) {
                                throw new NumberFormatException();
                            }
                            // Two multiplications by 1024 turn megabytes into bytes, so 512
                            // becomes 536870912. The limit is set during parsing, before any later
                            // option is checked.
                            maxMemory *= 1024;
                            maxMemory *= 1024;
                            LocalRequest.setMaxMemoryUsage(maxMemory);
                        } catch (NumberFormatException e) {
                            usageError = "invalid max memory value " + optionValue;
                            showUsage = true;
                        }

                        break;

                    // A literal -: or -? shows the usage page without an error message, the same
                    // as -h.
                    case ':':
                    case '?':
                    case 'h':
                        showUsage = true;
                        break;

                    default:
                        // Any unrecognised letter, for example -z, ends parsing here and later
                        // exits with status 2 through usage.
                        usageError = "Unknown option " + (char) arg;
                        showUsage = true;
                        break;
                }
            }

            // Logging is configured before the usage check, so the banner below is logged even for
            // runs that end in usage. configDir is null if -x was given no value.
            LocalConfig.configureLogging(configDir);

            // A --log level is applied after loading, so it overrides whatever root level that
            // loading set.
            if (level != null) {
                Logger.getRootLogger().setLevel(level);
            }

            if (log.isInfoEnabled()) {
                String message = "* pxdaemon version " + Versions.getPostXSDKVersion(true) + " *";
                StringBuilder header = new StringBuilder(message.length());
                // Builds a row of asterisks as long as the message, framing the banner above and
                // below.
                for (int h = message.length(); h > 0; h--) {
                    header.append("*");
                }

                log.info(header);
                log.info(message);
                log.info(header);
            }

            LocalConfig.setConfigPath(configDir);

            if (showUsage) {
                usage(name, usageError);
            }

            requestThreads = new ThreadGroup("Request Threads");

            try {
                // An out-of-range port such as 70000 makes this constructor throw, which is
                // reported through usage with exit status 2. The code after it therefore only runs
                // with a bound socket.
                serverSocket = new ServerSocket(port, backlog, intf);
            } catch (Exception e) {
                usage(name, "can't create server socket: " + e);
            }

            boolean info = log.isInfoEnabled();
            // The address and port go to standard output when the system chose the port or an
            // interface was named, so a caller can learn where to connect.
            if (port == 0 || intf != null) {
                System.out.println("listening on " + serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort());
            }
            if (info) {
                log.info("listening on " + serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort());
            }

            try {
                System.setProperty("java.net.preferIPv4Stack", "true");
                while (true) {
                    // Blocks until a client connects; each connection runs on its own
                    // RequestThread, so the loop returns to accept right after starting it.
                    Socket socket = serverSocket.accept();
                    if (info) {
                        log.info("accepted socket to " + socket.getInetAddress() + ":" + socket.getPort());
                    }
                    new RequestThread(requestThreads, socket).start();
                }
            } catch (SocketException e) {
                // Normal shutdown
                log.info("Server socket closed", e);
                // run is called directly rather than start, so the shutdown handling finishes on
                // this thread before the cleanup task runs.
                new ShutdownThread(requestThreads).run();

                if (cleanup != null) {
                    cleanup.run();
                }
            }
        } catch (Throwable e) {
            // Any other failure lands here and is only logged, including an IOException from
            // accept that is not a SocketException; the shutdown steps above are then skipped.
            log.error("pxdaemon aborted", e);
        }
    }

    public static void main(String[] args) {
        // Prefer the IPv4 stack.
        System.setProperty("java.net.preferIPv4Stack", "true");
        // The first argument is only the program name shown by usage.
        start("java -Djava.net.preferIPv4Stack=true -jar pxdaemon.jar", args);
    }
}
