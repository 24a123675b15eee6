import com.mivavio.ironoffsets.IronCompensation;
import com.mivavio.stringmethods.MivavioStringMethods;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects raw samples per handle while calibrating. On stop, computes and saves hard and soft
 * iron offsets for each device.
 */
public class Calibration implements ClientServiceThread.IOperator {

    private HashMap<String, BleDevice> devices = new HashMap<String, BleDevice>(); //HashMap to store calibration state for all devices connected
    private ISaveOffsets offsetSaver = new PersistOffsets(); // interface to backend enabling offsets to be saved

    /**
     * @param key device handle
     * @param data comma separated raw sensor values
     */
    private void addData(String key, String data) {
        // The first sample from a new handle creates its device.
        if(devices.containsKey(key)) {
            devices.get(key).addData(data);
        }
        else {
            BleDevice newDevice = new BleDevice();
            newDevice.addData(data);
            newDevice.setHandle(key);
            devices.put(key, newDevice);
        }
        System.out.println(key + "," + data);

    }



    private void stopHandler()  {

        ArrayList<BleDevice> calibrated = new ArrayList<BleDevice>();
        int datasetLength;
        for(BleDevice bleDevice : devices.values()) {
            datasetLength = bleDevice.getDataLength();
            System.out.println("DATA SET LENGTH " + datasetLength);
            // Handles must read "<prefix>-<limb key>". The prefix resolves the section and base
            // address, and the key picks the limb. A prefix with no known section, or a handle
            // without a dash, is reported and the device left out of the save.
            String[] parts = bleDevice.getHandle().split("-");
            try {
                String section = HandleToLocation.getHandleToLocation(parts[0]);
                if(section.equals("core") || section.equals("waist"))
                    bleDevice.setLimb(section, parts[1]);
                else
                    throw new Exception("Error, incorrect skeleton section found: " + section);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            bleDevice.setUniqueID(HandleToAddress.getHandleToAddress(parts[0]), parts[1]);
            // datasetLength was read before the loop because getFirstAndRemove shrinks the buffer.
            // After the loop the device's buffer is empty.
            double[][] _data = new double[datasetLength][3];
            IronCompensation offsets = new IronCompensation();



            // magnetometer values are fields 7 to 9 of each entry
            for(int dataEntry = 0; dataEntry < datasetLength; dataEntry++) {
                String[] _entry = bleDevice.getFirstAndRemove().split(",");
                String[] sub_entry = new String[3];
                // Each entry needs at least 10 fields, or this copy throws.
                System.arraycopy(_entry,7,sub_entry, 0, 3);
                double[] convert_entry = MivavioStringMethods.StringArraytoDoubleArray(sub_entry);
                System.arraycopy(convert_entry,0,_data[dataEntry], 0, 3);
            }


            // Only a result below 1 counts as success. Other devices are reported and left out of
            // the save.
            if(offsets.calcOffsets(_data, bleDevice.getOrientation(), bleDevice.getSign()) < 1) {
                bleDevice.setHardOffsets(offsets.getHardResults());
                bleDevice.setSoftOffsets(offsets.getSoftResults());
                calibrated.add(bleDevice);
            }
            else {
                System.out.println("Error, unable to calculate offsets for handle: " + bleDevice.getHandle());
            }

        }
       // All calibrated devices are saved together, even when the list is empty.
       offsetSaver.saveOffsets(calibrated);


    }

    @Override
    public void operate(String input) {
       String[] parsedInput = StreamParse.parseMivavioRawStream(input);
       addData(parsedInput[0], parsedInput[1]);
    }

    @Override
    public void stopOperating() {
        stopHandler();
    }

    public interface ISaveOffsets {
        void saveOffsets(ArrayList<BleDevice> calibrDevices);
    }




}
