/*
 * Tests the real-time path from a Calibration session in a new Derby directory, through RealTime,
 * to OrientationData at a known tilt. It also checks AHRS batch against single-row results, the
 * EKF time step when the counter wraps, and which angle block each key fills.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mivavio.DriverEKF.AHRSDriver;
import com.mivavio.DriverEKF.DriverEKF;
import com.mivavio.DriverEKF.UpperAHRSDriver_Series33000012;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

public class RealTimeTest {

    @Test
    public void nodesWithOffsetsGetTheirTiltAndOthersAreSkipped() throws Exception {
        System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
        List<String> packets = SensorSuit.calibration();
        // node 02-4 (rightShin) is never calibrated
        packets.removeIf(packet -> packet.startsWith("02") && packet.charAt(4) == '4');
        Calibration calibration = new Calibration();
        packets.forEach(calibration::operate);
        calibration.stopOperating();

        RealTime realTime = new RealTime();
        // Sixty still samples per node at roll -30, pitch 10 and yaw 60. The fitted angles must
        // come back within 0.5 degrees, behind ids 2 and 8.
        SensorSuit.realtime(-30, 10, 60, 60).forEach(realTime::operate);
        double[] upper = OrientationData.getUpperAngles();
        double[] lower = OrientationData.getLowerAngles();
        // leftUpper is upper block 4, leftThigh lower block 4: id, roll, pitch, yaw
        assertArrayEquals(new double[]{2, -30, 10, 60}, java.util.Arrays.copyOfRange(upper, 4, 8), 0.5);
        assertArrayEquals(new double[]{8, -30, 10, 60}, java.util.Arrays.copyOfRange(lower, 4, 8), 0.5);
        assertEquals(0, lower[16], 0);
        realTime.stopOperating();
    }

    @Test
    public void batchesNeedTenColumnsIn() {
        AHRSDriver driver = new UpperAHRSDriver_Series33000012();
        double[] row = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // A batch row must give exactly what the single call gives; a row of three columns is
        // rejected.
        assertArrayEquals(driver.applyToSingle(row), driver.applyToBatch(new double[][]{row, row})[1], 0);
        assertThrows(IllegalArgumentException.class, () -> driver.applyToBatch(new double[][]{{1, 2, 3}}));
    }

    @Test
    public void timeStepsAcrossTheCounterWrap() {
        DriverEKF ekf = new DriverEKF();
        double[][] still = new double[20][];
        for(int i = 0; i < still.length; i++)
            still[i] = new double[]{i, 0, 0, 9.81, 0, 0, 0, 0.47, 0, 0.88};
        ekf.initializeEKF(still);
        // The first step after initialization returns 0 in field 0. A step of 10 counts then gives
        // 0.010.
        assertEquals(0, ekf.mainEKF(new double[]{2030, 0, 0, 9.81, 0, 0, 0, 0.47, 0, 0.88})[0], 0);
        assertEquals(0.010, ekf.mainEKF(new double[]{2040, 0, 0, 9.81, 0, 0, 0, 0.47, 0, 0.88})[0], 1e-9);
        // Going from 2040 to 5, the counter has wrapped; the step expected is 0.012, not a
        // negative one.
        assertEquals(0.012, ekf.mainEKF(new double[]{5, 0, 0, 9.81, 0, 0, 0, 0.47, 0, 0.88})[0], 1e-9);
    }

    @Test
    public void keysFillTheirBlocks() throws Exception {
        OrientationData.setUpperAngles("3", new double[]{0.01, 1, 2, 3});
        OrientationData.setLowerAngles("2", new double[]{0.01, 4, 5, 6});
        // The id replaces the first value given: key "3" fills upper 8 to 11 as 4,1,2,3, and key
        // "2" fills lower 12 to 15 as 9,4,5,6.
        assertArrayEquals(new double[]{4, 1, 2, 3}, java.util.Arrays.copyOfRange(OrientationData.getUpperAngles(), 8, 12), 0);
        assertArrayEquals(new double[]{9, 4, 5, 6}, java.util.Arrays.copyOfRange(OrientationData.getLowerAngles(), 12, 16), 0);
    }
}
