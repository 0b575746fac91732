/*
 * Starts both stub servers for one test over a temporary copy of the sample claims data. The
 * signalling server starts first, on a port picked in advance. The claims server then starts on
 * port 0 and is given that signalling port; stop shuts them down in the same order.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubs.server.ClaimsServer;
import stubs.server.SignallingServer;

/**
 * The stub servers on free loopback ports, over a fresh copy of the sample data.
 */
public class Servers {

    public final File data;
    public final ClaimsServer claims;
    public final SignallingServer signalling;

    public Servers(int recordSeconds) throws Exception {
        data = Files.createTempDirectory("stub-data").toFile();
        // The source path is relative to the working directory, so tests must run from the project
        // root; the server only ever sees the copy.
        Files.copy(new File("stubs/server/data/claims.json").toPath(), new File(data, "claims.json").toPath());
        int signallingPort = freePort();
        signalling = new SignallingServer(signallingPort, "stun:localhost:3478", recordSeconds);
        signalling.start();
        claims = new ClaimsServer(0, data, signallingPort);
        claims.start();
    }

    /**
     * Binding port 0 lets the operating system choose a free port, and the socket is closed on
     * return so the server can bind it next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The address a user types into the login settings.
     */
    public String address() {
        return "localhost:" + claims.getPort();
    }

    public void stop() throws Exception {
        claims.stop();
        signalling.shutdown();
    }
}
