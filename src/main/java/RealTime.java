import java.util.HashMap;

/**
 * Feeds each packet to the real-time device of its node, which runs it through the AHRS driver and
 * the EKF into OrientationData. On stop, the published angles are flushed.
 */
public class RealTime implements ClientServiceThread.IOperator {

    private IRetrieveOffsets offsetRetriever = new PersistOffsets(); // interface to backend enabling offsets to be loaded
    private HashMap<String, BleRTDevice> devices = offsetRetriever.retrieveOffsets(); // devices with stored offsets, keyed handle-limbKey

    @Override
    public void operate(String input) {
        String[] parsedInput = StreamParse.parseMivavioRawStream(input);
        BleRTDevice device = devices.get(parsedInput[0]);
        if(device == null)
            System.out.println("Error, no offsets stored for handle: " + parsedInput[0]);
        else
            device.addData(parsedInput[1]);
    }

    @Override
    public void stopOperating() {
        OrientationData.flushAngles();
    }

    public interface IRetrieveOffsets {
        HashMap<String, BleRTDevice> retrieveOffsets();
    }
}
