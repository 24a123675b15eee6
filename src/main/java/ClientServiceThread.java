/*
 * Runs one client connection on its own thread. run reads the session name, then either forwards
 * each later line to an IOperator and calls stopOperating once the loop ends, or answers the
 * angles session straight from OrientationData. The try-with-resources closes the socket and both
 * streams on every return path, and that close is what ends the connection for the client.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringJoiner;

/**
 * Serves one TCP client. Its first line names the session: "calibrate" and "realtime" take one hex
 * packet per line until "stop" or the end of the stream; "angles" answers each line with the upper
 * then the lower angle blocks.
 */
public class ClientServiceThread extends Thread {

    private Socket clientSocket;

    public ClientServiceThread(Socket clientSocket) {
        this.clientSocket = clientSocket;
    }

    @Override
    public void run() {
        try(Socket socket = clientSocket;
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            String session = in.readLine();
            IOperator operator;
            if("calibrate".equals(session))
                operator = new Calibration();
            else if("realtime".equals(session))
                operator = new RealTime();
            else if("angles".equals(session)) {
                // The content of each line is ignored, so any line, even an empty one, gets
                // exactly one reply.
                while(in.readLine() != null)
                    out.println(angles());
                return;
            }
            else {
                out.println("Error, unknown session: " + session);
                return;
            }
            String line;
            // The loop ends on "stop" or on end of stream, and both cases reach stopOperating
            // below; the error and angles paths return before an operator exists.
            while((line = in.readLine()) != null && !line.equals("stop")) {
                try {
                    operator.operate(line);
                } catch (Exception e) {
                    // A failing packet is only printed, so one bad line does not end the session
                    // or skip stopOperating.
                    e.printStackTrace();
                }
            }
            // An exception thrown here is caught by the outer handler and printed, and the
            // resources are still closed.
            operator.stopOperating();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the upper values first, then the lower ones, each written by String.valueOf and joined
     * with commas into one reply line.
     */
    private static String angles() throws Exception {
        StringJoiner line = new StringJoiner(",");
        for(double angle : OrientationData.getUpperAngles())
            line.add(String.valueOf(angle));
        for(double angle : OrientationData.getLowerAngles())
            line.add(String.valueOf(angle));
        return line.toString();
    }

    public interface IOperator {
        void operate(String input);
        void stopOperating();
    }
}
