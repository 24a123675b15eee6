/*
 * Tests that Calibration sessions fit and store offsets for each node in Derby, using SensorSuit
 * packets whose distortion is known, and that IronCompensation rejects points lying in a plane.
 * Each stored node is compared with the distortion SensorSuit applied to it, rotated into the
 * node's axes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivavio.DriverEKF.SensorConfigs;
import com.mivavio.ironoffsets.IronCompensation;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalibrationTest {

    @BeforeClass
    public static void derbyHome() throws Exception {
        // Gives Derby a new temporary directory, so the modulesDB this class reads holds no rows
        // from earlier runs.
        System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
    }

    /**
     * Runs one whole session without a socket, as ClientServiceThread would: every packet goes
     * through operate, then stopOperating is called once.
     */
    private static void session(List<String> packets) {
        Calibration calibration = new Calibration();
        for(String packet : packets)
            calibration.operate(packet);
        calibration.stopOperating();
    }

    /**
     * The stored offsets are the stand-in's distortion of handle's node, in the node's axes.
     */
    private static void assertRecovers(BleDevice stored, String handle, int key) {
        int[] orientation = SensorConfigs.UPPERNODE_ORIENTATION_SERIES33000012;
        int[] sign = SensorConfigs.UPPERNODE_SIGN_SERIES33000012;
        double[] hard = SensorSuit.hardIron(handle, key);
        double[][] soft = SensorSuit.softIron(handle, key);
        double[][] w = new double[3][3];
        for(int row = 0; row < 3; row++) {
            // Row r of the node's axes is raw axis orientation[r] times sign[r]. The hard offset
            // only has to match within 0.5 raw counts.
            assertEquals(sign[row] * hard[orientation[row]], stored.getHardAsDoubleArray()[row], 0.5);
            for(int col = 0; col < 3; col++)
                w[row][col] = sign[row] * sign[col] * soft[orientation[row]][orientation[col]];
        }
        // invW undoes the distortion up to the sphere's radius
        RealMatrix product = MatrixUtils.createRealMatrix(stored.getSoftAsDouble2DArray())
                .multiply(MatrixUtils.createRealMatrix(w));
        RealMatrix identity = product.scalarMultiply(1 / product.getEntry(0, 0));
        assertEquals(0, identity.subtract(MatrixUtils.createRealIdentityMatrix(3)).getNorm(), 0.01);
    }

    @Test
    public void sessionsSaveAndUpdateEachNodesOffsets() throws Exception {
        List<String> packets = SensorSuit.calibration();
        // node 02-4 keeps only five samples: too few to fit
        int[] kept = {0};
        // The counter is an array because the lambda can only capture effectively final locals.
        // charAt(4) is the high nibble of byte 1, which is the node key. Counts 0 to 4 are kept,
        // and every 02-4 packet from the sixth on is removed.
        packets.removeIf(packet -> packet.startsWith("02") && packet.charAt(4) == '4' && kept[0]++ >= 5);
        // a handle that the settings don't name is left out, and the others are still saved
        packets.addAll(packets.stream().filter(packet -> packet.startsWith("01")).map(packet -> "03" + packet.substring(2)).toList());
        session(packets);

        HashMap<String, BleRTDevice> stored = new PersistOffsets().retrieveOffsets();
        // This is one fewer than the ten that ServerTest stores, because 02-4 had too few samples
        // to fit.
        assertEquals(9, stored.size());
        assertFalse(stored.containsKey("02-4"));
        assertEquals("leftUpper", stored.get("01-1").getLimbName());
        assertRecovers(stored.get("01-1"), "01", 1);

        // the waist module's samples sent under the core handle update the core rows
        packets.removeIf(packet -> !packet.startsWith("02"));
        // After the rename, 01-4 has only five samples again, so it is not refitted in this
        // session.
        packets.replaceAll(packet -> "01" + packet.substring(2));
        session(packets);
        assertRecovers(new PersistOffsets().retrieveOffsets().get("01-1"), "02", 1);
        try(Connection conn = DriverManager.getConnection("jdbc:derby:modulesDB");
            ResultSet rows = conn.createStatement().executeQuery("select count(*) from offsets")) {
            rows.next();
            // The count is still nine, so the second session replaced the existing rows for 01-0
            // to 01-3 instead of adding new ones.
            assertEquals(9, rows.getInt(1));
        }
    }

    @Test
    public void pointsThatDoNotSpanThreeAxesFitNoEllipsoid() {
        double[][] circle = new double[36][];
        for(int i = 0; i < circle.length; i++)
            circle[i] = new double[]{300 * Math.cos(i / 6.0), 300 * Math.sin(i / 6.0), 50};
        // All 36 points lie in the plane z = 50, so no ellipsoid with three positive axes fits
        // them. A failed fit returns 100, and the test only requires at least 1.
        assertTrue(new IronCompensation().calcOffsets(circle, new int[]{0, 1, 2}, new int[]{1, 1, 1}) >= 1);
    }
}
