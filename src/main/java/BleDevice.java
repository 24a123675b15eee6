/*
 * Holds one sensor's state: raw samples queued as comma-separated strings, hard and soft offsets
 * kept as text, and the orientation and sign arrays plus limb name and key. Samples enter through
 * addData and leave either one at a time from the head (getFirstAndRemove, getDataAsDoubleArray)
 * or all at once as a numeric matrix (getDataAsDouble2DArray), which leaves the queue intact.
 * Offsets are parsed only when asked for: hard into a flat array, soft into a 3x3 matrix. Limb
 * identity is set by setLimb from a section and key, or by setLimbName, and only setLimbName fills
 * limbSection.
 */
import com.mivavio.DriverEKF.SensorConfigs;
import com.mivavio.stringmethods.MivavioStringMethods;

import java.util.LinkedList;

/**
 * object for storing calibration state temporarily in calibration phase
 * if called in RealTime then it stores the corresponding offsets known.
 */
public class BleDevice {
    private String handle; //Bluetooth id
    private String uniqueID; // base address + node id ('-' concatenated)
    private LinkedList<String> data = new LinkedList<String>(); //temporarily stores raw sensor data as comma separated strings
    private String hardOffsets; // stores string representation of the hard offsets
    private String softOffsets; // stores string representation of the soft offsets
    /**
     * Refreshed by getDataAsDouble2DArray to the number of rows it builds.
     */
    private int numEntries; //Number of samples of uncalibrated data collected
    /**
     * Fixed at 10; getDataAsDouble2DArray copies exactly this many leading values from each entry
     * and drops any extra ones.
     */
    private int sensorFields = 10; //Number of cols in the data array (usually only necessary in BleRTDevice)
    private int[] orientation; // Sensor's orientation
    private int[] sign; // Sensor's sign
    private String limbName = null; // Sensor's Location. i.e leftUpper, leftFore, etc
    private String limbKey = null; //Sensor's key. i.e 0,1,2, etc
    private String limbSection = null; // Skeleton section, i.e core, waist


    public String getLimbSection() {
        return limbSection;
    }


    public String getHandle() {
        return handle;
    }


    public void setHandle(String handle) {
        this.handle = handle;
    }


    public String getLimbName() {
        return limbName;
    }

    /**
     *
     * @param section core, waist
     * @param limbKey 0-4
     */
    public void setLimb(String section, String limbKey) {
        // A section other than "core" or "waist" falls through both branches, so nothing changes
        // and nothing is thrown. An unknown key in a known section throws
        // IllegalArgumentException. Keys "1" to "4" share one orientation and sign pair and differ
        // only in limb name. Under "waist", key "0" uses the 33000008 module arrays while keys "1"
        // to "4" use the 33000004 lower-node arrays. limbSection is left as it was.
        if(section.equals("core")) {
            switch(limbKey) {
                case "0":  this.orientation = SensorConfigs.MODULE_ORIENTATION_SERIES33000012;
                           this.sign = SensorConfigs.MODULE_SIGN_SERIES33000012;
                           this.limbName = "core";
                           this.limbKey = limbKey;
                           break;
                case "1": this.orientation = SensorConfigs.UPPERNODE_ORIENTATION_SERIES33000012;
                          this.sign = SensorConfigs.UPPERNODE_SIGN_SERIES33000012;
                          this.limbName = "leftUpper";
                          this.limbKey = limbKey;
                          break;
                case "2": this.orientation = SensorConfigs.UPPERNODE_ORIENTATION_SERIES33000012;
                          this.sign = SensorConfigs.UPPERNODE_SIGN_SERIES33000012;
                          this.limbName = "rightUpper";
                          this.limbKey = limbKey;
                          break;
                case "3" : this.orientation = SensorConfigs.UPPERNODE_ORIENTATION_SERIES33000012;
                           this.sign = SensorConfigs.UPPERNODE_SIGN_SERIES33000012;
                           this.limbName = "leftFore";
                           this.limbKey = limbKey;
                           break;
                case "4" : this.orientation = SensorConfigs.UPPERNODE_ORIENTATION_SERIES33000012;
                           this.sign = SensorConfigs.UPPERNODE_SIGN_SERIES33000012;
                           this.limbName = "rightFore";
                           this.limbKey = limbKey;
                           break;
                default : throw new IllegalArgumentException("Error, unable to specify limbName");
            }
        }
        else if(section.equals("waist")) {
            switch(limbKey) {
                case "0" : this.orientation = SensorConfigs.MODULE_ORIENTATION_SERIES33000008;
                           this.sign = SensorConfigs.MODULE_SIGN_SERIES33000008;
                           this.limbName = "waist";
                           this.limbKey = limbKey;
                           break;
                case "1" : this.orientation = SensorConfigs.LOWERNODE_ORIENTATION_SERIES33000004;
                           this.sign = SensorConfigs.LOWERNODE_SIGN_SERIES33000004;
                           this.limbName = "leftThigh";
                           this.limbKey = limbKey;
                           break;
                case "2" : this.orientation = SensorConfigs.LOWERNODE_ORIENTATION_SERIES33000004;
                           this.sign = SensorConfigs.LOWERNODE_SIGN_SERIES33000004;
                           this.limbName = "rightThigh";
                           this.limbKey = limbKey;
                           break;
                case "3" : this.orientation = SensorConfigs.LOWERNODE_ORIENTATION_SERIES33000004;
                           this.sign = SensorConfigs.LOWERNODE_SIGN_SERIES33000004;
                           this.limbName = "leftShin";
                           this.limbKey = limbKey;
                           break;
                case "4" : this.orientation = SensorConfigs.LOWERNODE_ORIENTATION_SERIES33000004;
                           this.sign = SensorConfigs.LOWERNODE_SIGN_SERIES33000004;
                           this.limbName = "rightShin";
                           this.limbKey = limbKey;
                           break;
                default : throw new IllegalArgumentException("Error, unable to specify limbName");
            }
        }
    }


    public void setLimbName(String limbName) {
        // Maps each of the ten known names to "core" or "waist". An unknown name leaves
        // limbSection at its earlier value but is still stored as limbName. A null name throws
        // NullPointerException from the switch.
        switch(limbName) {
            case "core" : this.limbSection = "core";
                          break;
            case "leftUpper" : this.limbSection = "core";
                break;
            case "leftFore" : this.limbSection = "core";
                break;
            case "rightUpper" : this.limbSection = "core";
                break;
            case "rightFore" : this.limbSection = "core";
                break;
            case "waist" : this.limbSection = "waist";
                break;
            case "leftThigh" : this.limbSection = "waist";
                break;
            case "leftShin" : this.limbSection = "waist";
                break;
            case "rightThigh" : this.limbSection = "waist";
                break;
            case "rightShin" : this.limbSection = "waist";
                break;
        }
        this.limbName = limbName;
    }


    public String getLimbKey() {
        return limbKey;
    }


    public void setLimbKey(String limbKey) {
        this.limbKey = limbKey;
    }


    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * Joins the two parts with a dash, so "base" and "2" give "base-2".
     */
    public void setUniqueID(String baseAddr, String node) {
        this.uniqueID = baseAddr + "-" + node;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    /**
     * Returns the array that setLimb took from SensorConfigs, not a copy, so writing into it
     * changes that shared array.
     */
    public int[] getOrientation() {
        return orientation;
    }


    public int[] getSign() {
        return sign;
    }


    public void addData(String data) {
        this.data.add(data);
    }

    void clearData() {
        this.data.clear();
    }

    public void setHardOffsets(String hard) {
        this.hardOffsets = hard;
    }

    public void setSoftOffsets(String soft) {
        this.softOffsets = soft;
    }

    public String getHardOffsets() {
        return this.hardOffsets;
    }

    public String getSoftOffsets() {
        return this.softOffsets;
    }

    public String getFirstAndRemove() {
        // Throws NoSuchElementException when no samples are queued.
        return data.removeFirst();
    }

    public int getDataLength() {
        return data.size();
    }

    /**
     * Reads the queue without removing anything. Three queued strings, for example, give a 3x10
     * matrix, one row per entry in queue order. An empty queue gives a matrix with zero rows.
     */
    public double[][] getDataAsDouble2DArray() {
        int entryIndex = 0;
        numEntries = data.size();
        double[][] result = new double[numEntries][sensorFields];
        for(String entry : data) {
            String[] parts = entry.split(",");
            double[] convert = MivavioStringMethods.StringArraytoDoubleArray(parts);
            // An entry with fewer than sensorFields values makes this copy throw.
            System.arraycopy(convert, 0, result[entryIndex], 0, sensorFields);
            entryIndex++;
        }
        return result;
    }

    public double[] getDataAsDoubleArray() {
        // Removes the head entry as getFirstAndRemove does, then parses it. On an empty queue poll
        // returns null, so split throws NullPointerException.
        String[] parts = data.poll().split(",");
        return MivavioStringMethods.StringArraytoDoubleArray(parts);
    }


    public double[] getHardAsDoubleArray() {
        // Gives one double per comma-separated value; throws NullPointerException if no hard
        // offsets were set.
        String[] parts = hardOffsets.split(",");
        return MivavioStringMethods.StringArraytoDoubleArray(parts);
    }

    /**
     * Fills the matrix in row-major order, so "1,2,3,4,5,6,7,8,9" becomes rows [1,2,3], [4,5,6],
     * [7,8,9]. Fewer than nine values throws ArrayIndexOutOfBoundsException, values past the ninth
     * are ignored, and text that is not a number throws NumberFormatException.
     */
    public double[][] getSoftAsDouble2DArray() {
        String[] parts = softOffsets.split(",");
        double[][] result = new double[3][3];
        int partsIndex = 0;

        for(int row=0; row < 3; row++) {
            for(int col = 0; col < 3; col++) {
                result[row][col] = Double.parseDouble(parts[partsIndex]);
                partsIndex++;
            }
        }

        return result;

    }
}
