/*
 * Turns queued raw samples into orientation angles in real time. The first 20 samples are
 * buffered, then together they choose an AHRS driver from the limb name, load it with the stored
 * offsets, and initialise the Kalman filter. After that each new sample is taken off the queue at
 * once, passed through the driver and the filter, and the result is published to OrientationData
 * by section and limb key. Hard and soft offsets, limb name and limb key must be set before the
 * 20th sample arrives.
 */
import com.mivavio.DriverEKF.AHRSDriver;
import com.mivavio.DriverEKF.CoreAHRSDriver_Series33000012;
import com.mivavio.DriverEKF.DriverEKF;
import com.mivavio.DriverEKF.LowerAHRSDriver_Series33000004;
import com.mivavio.DriverEKF.UpperAHRSDriver_Series33000012;

public class BleRTDevice extends BleDevice {

    private double[][] initBuff; //initialization buffer for Initialization calculations
    private AHRSDriver ahrsDriver; //ahrs Driver
    private DriverEKF driverEKF = new DriverEKF(); //Extended Kalman Filter Driver



    enum EKF {
        NOT_READY, READY
    }
    EKF state = EKF.NOT_READY; //current state of Extended Kalman Filter (i.e whether it's been initialized, etc)


    @Override
    public void addData(String data) {
        super.addData(data);


        // On the 20th sample the buffer initialises the filter and is cleared, so that sample
        // produces no angles. From then on each add leaves one entry, which the READY branch
        // removes, so the length stays below 20 and initialisation does not run again.
        if(this.getDataLength() >= 20) {
            this.setAhrsDriver();
            this.prepareEKF();
        }
        if(this.state == EKF.READY && this.getDataLength() > 0) {
            double[] rawdata = this.getDataAsDoubleArray();
            double[] ahrsdata = this.ahrsDriver.applyToSingle(rawdata);
            double[] result = driverEKF.mainEKF(ahrsdata);
            setOrientationAngles(result);
        }

    }

    private void setOrientationAngles(double[] angles) {
        // limbSection is set only by setLimbName; if that was never called, getLimbSection returns
        // null and this call throws NullPointerException.
        if(this.getLimbSection().equals("core"))
            OrientationData.setUpperAngles(this.getLimbKey(), angles);
        else if(this.getLimbSection().equals("waist"))
            OrientationData.setLowerAngles(this.getLimbKey(), angles);
        else
            throw new IllegalArgumentException("Error, unable to determine section");
    }


    private void prepareEKF() {
        double[][] initData = this.getDataAsDouble2DArray();
        // Each row is then replaced by the driver's output for that sample, so the rows take the
        // driver's output length.
        initBuff = new double[initData.length][initData[0].length];

        for(int i = 0; i < initData.length; i++)
            initBuff[i] = ahrsDriver.applyToSingle(initData[i]);

        driverEKF.initializeEKF(initBuff);
        this.clearData();
        this.state = EKF.READY;
    }


    private void setAhrsDriver() {
        String limb = this.getLimbName();
        // Tests run in order, so "leftUpper" matches "Upper" first. Both "core" and "waist" get
        // the core driver. A null limb name throws NullPointerException.
        if(limb.contains("Upper") || limb.contains("Fore"))
            ahrsDriver = new UpperAHRSDriver_Series33000012();
        else if(limb.contains("Thigh") || limb.contains("Shin"))
            ahrsDriver = new LowerAHRSDriver_Series33000004();

        else if(limb.contains("core") || limb.contains("waist"))
            ahrsDriver = new CoreAHRSDriver_Series33000012();
        else
            throw new IllegalArgumentException("Error, error recognizing limb");
        ahrsDriver.setOffsets(getHardAsDoubleArray(), getSoftAsDouble2DArray());
    }

}
