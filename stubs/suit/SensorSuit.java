/*
 * Stand-in for the sensor suit and its BLE receiver, a device that is not rebuilt here. It plays the
 * ten IMU nodes over TCP as the receiver relays them: one hex packet per line, in the format
 * StreamParse reads, for each handle of src/main/resources/handles.properties and node keys 0 to 4.
 *
 *   java stubs/suit/SensorSuit.java calibrate|realtime [host] [port]
 *
 * calibrate: each node is turned through orientations covering the sphere, its magnetometer
 * carrying a hard-iron offset and a soft-iron distortion of its own; then "stop".
 * realtime: each node is held still at one tilt, its values put into the raw columns through the
 * inverse of its AHRS driver; then the angles are asked on an "angles" connection and printed, and
 * "stop" is sent.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SensorSuit {

    static final double GRAVITY = 9.81, FIELD = 400; // m/s^2, and the earth's field in raw counts
    static final double INCLINATION = -1.0821041653648087; // of DriverEKF's reference field
    static final double ACCEL_SCALE = 0.0024188; // m/s^2 per raw count, as the AHRS drivers scale
    static final double[] TILT = {20, -15, 35}; // roll, pitch, yaw in degrees, held in realtime

    // Raw column and sign of accel x, y, z then mag x, y, z, as each AHRS driver reads them
    static final int[][] CORE = {{3, 2, 1, 9, 8, 7}, {-1, -1, -1, 1, 1, -1}};
    static final int[][] UPPER = {{2, 1, 3, 8, 7, 9}, {-1, 1, 1, 1, 1, -1}};
    static final int[][] LOWER = {{3, 1, 2, 9, 7, 8}, {-1, 1, -1, 1, 1, 1}};

    /**
     * @return handle to section, from the settings file
     */
    static Map<String, String> handles() throws Exception {
        Properties settings = new Properties();
        try(Reader in = Files.newBufferedReader(Paths.get("src/main/resources/handles.properties"))) {
            settings.load(in);
        }
        Map<String, String> handles = new TreeMap<String, String>();
        for(String handle : settings.stringPropertyNames())
            handles.put(handle, settings.getProperty(handle).split(",")[0].trim());
        return handles;
    }

    /**
     * The node's hard-iron offset, in raw axes and counts.
     */
    static double[] hardIron(String handle, int key) {
        int node = Integer.parseInt(handle, 16) * 5 + key;
        return new double[]{60 - 17 * node, 25 * node - 90, 140 - 9 * node};
    }

    /**
     * The node's soft-iron distortion, symmetric, in raw axes.
     */
    static double[][] softIron(String handle, int key) {
        double s = 0.01 * (Integer.parseInt(handle, 16) * 5 + key);
        return new double[][]{{1.15 - s, 0.06, 0.02 + s}, {0.06, 0.9 + s, -0.04}, {0.02 + s, -0.04, 1.0}};
    }

    /**
     * Raw fields 0 to 9 of a node held at roll, pitch and yaw (degrees); field 0 is left 0.
     */
    static double[] sample(String section, String handle, int key, double roll, double pitch, double yaw) {
        double r = Math.toRadians(roll) / 2, p = Math.toRadians(pitch) / 2, y = Math.toRadians(yaw) / 2;
        double e0 = Math.cos(y) * Math.cos(p) * Math.cos(r) + Math.sin(y) * Math.sin(p) * Math.sin(r);
        double e1 = Math.cos(y) * Math.cos(p) * Math.sin(r) - Math.sin(y) * Math.sin(p) * Math.cos(r);
        double e2 = Math.cos(y) * Math.sin(p) * Math.cos(r) + Math.sin(y) * Math.cos(p) * Math.sin(r);
        double e3 = Math.sin(y) * Math.cos(p) * Math.cos(r) - Math.cos(y) * Math.sin(p) * Math.sin(r);
        double bx = Math.cos(INCLINATION), bz = -Math.sin(INCLINATION);
        // Gravity and the reference field in the node's axes, as DriverEKF predicts them
        double[] body = {
                2 * (e1 * e3 - e0 * e2) * GRAVITY,
                2 * (e2 * e3 + e0 * e1) * GRAVITY,
                (e0 * e0 - e1 * e1 - e2 * e2 + e3 * e3) * GRAVITY,
                ((e0 * e0 + e1 * e1 - e2 * e2 - e3 * e3) * bx + 2 * (e1 * e3 - e0 * e2) * bz) * FIELD,
                (2 * (e1 * e2 - e0 * e3) * bx + 2 * (e2 * e3 + e0 * e1) * bz) * FIELD,
                (2 * (e1 * e3 + e0 * e2) * bx + (e0 * e0 - e1 * e1 - e2 * e2 + e3 * e3) * bz) * FIELD};
        int[][] driver = key == 0 ? CORE : section.equals("core") ? UPPER : LOWER;
        double[] raw = new double[10];
        double[] field = new double[3];
        for(int axis = 0; axis < 3; axis++) {
            raw[driver[0][axis]] = driver[1][axis] * body[axis] / ACCEL_SCALE;
            field[driver[0][axis + 3] - 7] = driver[1][axis + 3] * body[axis + 3];
        }
        double[] hard = hardIron(handle, key);
        double[][] soft = softIron(handle, key);
        for(int axis = 0; axis < 3; axis++)
            raw[7 + axis] = hard[axis] + soft[axis][0] * field[0] + soft[axis][1] * field[1] + soft[axis][2] * field[2];
        return raw;
    }

    /**
     * A packet: the handle, then little-endian 16-bit fields, the key in byte 1's high nibble.
     */
    static String packet(String handle, int key, int counter, double[] raw) {
        StringBuilder packet = new StringBuilder(handle);
        packet.append(String.format("%02X%02X", counter & 0xFF, key << 4 | counter >> 8));
        for(int field = 1; field < 10; field++) {
            int value = (short) Math.round(raw[field]);
            packet.append(String.format("%02X%02X", value & 0xFF, value >> 8 & 0xFF));
        }
        return packet.toString();
    }

    /**
     * Every node of every handle turned through 240 orientations.
     */
    static List<String> calibration() throws Exception {
        List<String> packets = new ArrayList<String>();
        Map<String, String> handles = handles();
        int counter = 0;
        for(int roll = 0; roll < 360; roll += 60)
            for(int pitch = -60; pitch <= 60; pitch += 30)
                for(int yaw = 0; yaw < 360; yaw += 45) {
                    counter = (counter + 20) % 2048;
                    for(Map.Entry<String, String> handle : handles.entrySet())
                        for(int key = 0; key < 5; key++)
                            packets.add(packet(handle.getKey(), key, counter,
                                    sample(handle.getValue(), handle.getKey(), key, roll, pitch, yaw)));
                }
        return packets;
    }

    /**
     * Every node of every handle held still at roll, pitch and yaw for the given number of samples.
     */
    static List<String> realtime(double roll, double pitch, double yaw, int samples) throws Exception {
        List<String> packets = new ArrayList<String>();
        Map<String, String> handles = handles();
        for(int sample = 0; sample < samples; sample++)
            for(Map.Entry<String, String> handle : handles.entrySet())
                for(int key = 0; key < 5; key++)
                    packets.add(packet(handle.getKey(), key, sample * 20 % 2048,
                            sample(handle.getValue(), handle.getKey(), key, roll, pitch, yaw)));
        return packets;
    }

    /**
     * Asks an "angles" connection until every node's block carries its id.
     */
    static String angles(String host, int port) throws Exception {
        try(Socket socket = new Socket(host, port);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            out.println("angles");
            String reply = "";
            for(int attempt = 0; attempt < 100; attempt++) {
                out.println("get");
                reply = in.readLine();
                String[] values = reply.split(",");
                boolean complete = true;
                for(int block = 0; block < values.length; block += 4)
                    complete &= Double.parseDouble(values[block]) != 0;
                if(complete)
                    break;
                Thread.sleep(100);
            }
            return reply;
        }
    }

    public static void main(String[] args) throws Exception {
        if(args.length == 0 || !args[0].matches("calibrate|realtime")) {
            System.err.println("usage: java stubs/suit/SensorSuit.java calibrate|realtime [host] [port]");
            System.exit(2);
        }
        String host = args.length > 1 ? args[1] : "localhost";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 5000;
        boolean calibrate = args[0].equals("calibrate");
        List<String> packets = calibrate ? calibration() : realtime(TILT[0], TILT[1], TILT[2], 100);
        try(Socket socket = new Socket(host, port);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            out.println(args[0]);
            for(String packet : packets)
                out.println(packet);
            System.out.println("Sent " + packets.size() + " packets");
            if(!calibrate) {
                String[] values = angles(host, port).split(",");
                for(int block = 0; block < values.length; block += 4)
                    System.out.println("id " + values[block] + ": roll " + values[block + 1]
                            + ", pitch " + values[block + 2] + ", yaw " + values[block + 3]);
            }
            out.println("stop");
            socket.getInputStream().read(); // the server closes the connection once the session is done
        }
    }
}
