import java.io.IOException;
import java.net.ServerSocket;

/**
 * Listens on a TCP port (the first argument, 5000 by default) and serves each connection on a
 * ClientServiceThread of its own.
 */
public class Server {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        try(ServerSocket serverSocket = new ServerSocket(port)) {
            System.out.println("Listening on port " + port);
            while(true)
                new ClientServiceThread(serverSocket.accept()).start();
        }
    }
}
