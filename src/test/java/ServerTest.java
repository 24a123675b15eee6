/*
 * End-to-end test. It starts Server on a free port in a daemon thread and runs SensorSuit's
 * calibrate and realtime clients against it. It then checks the stored offsets, the angles reply
 * and the unknown-session error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.Test;

public class ServerTest {

    /**
     * Sends a session name and one line, then returns the first line the server writes back.
     */
    private static String ask(int port, String first, String line) throws Exception {
        try(Socket socket = new Socket("localhost", port);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            out.println(first);
            out.println(line);
            return in.readLine();
        }
    }

    @Test
    public void sessionsRunOverTheServersSocket() throws Exception {
        System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
        int port;
        // Port 0 lets the system pick a free port, which is released so Server can bind it.
        try(ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] args = {String.valueOf(port)};
        Thread server = new Thread(() -> {
            try {
                Server.main(args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread, because Server's accept loop never returns and must not keep the JVM
        // alive.
        server.setDaemon(true);
        server.start();
        // Waits up to 50 tries of 100 ms until the server accepts a connection.
        for(int attempt = 0; attempt < 50; attempt++) {
            try(Socket probe = new Socket("localhost", port)) {
                break;
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }

        SensorSuit.main(new String[]{"calibrate", "localhost", args[0]});
        assertEquals(10, new PersistOffsets().retrieveOffsets().size());

        SensorSuit.main(new String[]{"realtime", "localhost", args[0]});
        // The realtime client already waited until every block carried an id, so this reply holds
        // all ten nodes.
        String[] angles = ask(port, "angles", "get").split(",");
        // Ten blocks of four values: id, roll, pitch and yaw.
        assertEquals(40, angles.length);
        for(int block = 0; block < 40; block += 4)
            assertNotEquals(0, Double.parseDouble(angles[block + 1]), 0);

        // Server replies to an unknown name and returns, so the empty second line is never read.
        assertEquals("Error, unknown session: hello", ask(port, "hello", ""));
    }
}
