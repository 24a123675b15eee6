/*
 * Shares the latest limb angles between the real-time devices that write them and readers that
 * poll them. Writers place three angles and an id into fixed slots of one 20-element array per
 * skeleton half, then leave exactly that array as the only entry in its queue. Readers poll the
 * queue and cache what they take, so an empty queue returns the last array read, or all zeros
 * before any write. Every queue change and read runs under the class monitor. flushAngles drops
 * pending arrays and starts fresh ones. saveAngles appends the first four values of an array as a
 * CSV line.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Synchronized singleton class for orientation data. A publisher-subscriber model is used.
 */
public class OrientationData {

    private static OrientationData singleton = new OrientationData(); // singleton declaration
    private static ConcurrentLinkedQueue<double[]> upperAngles = new ConcurrentLinkedQueue<double[]>() ; // queue of upper limb angles
    private static ConcurrentLinkedQueue<double[]> lowerAngles = new ConcurrentLinkedQueue<double[]>(); // queue of lower limb angles
    /**
     * Slot layout: key 0 puts its id at index 0 and angles at 1-3, key 1 at 4 and 5-7, key 3 at 8
     * and 9-11, key 2 at 12 and 13-15, key 4 at 16 and 17-19. Upper ids run 1 to 5 and lower ids 7
     * to 11.
     */
    private static double[] upper = new double[20]; // temporary array to merge data read from the queue with angles previously read
    private static double[] lower = new double[20]; // temporary array to merge data read from the queue with angles previously read
    private static double[] prev_upper = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; // cached upper angles
    private static double[] prev_lower = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; // cached angles
    private static File file = null;
    private static BufferedOutputStream writer = null;

    private OrientationData() {  } // empty private constructor for singleton

    public static OrientationData getSingleton() {
        return singleton;
    } // returns singleton object

    private static void saveAngles(double[] angles) {
        // The file and stream are created on first use and stay open afterwards, so later calls
        // append to the same stream.
        if(file==null) {
            file = new File("rpyvals.csv");
            try {
                file.createNewFile();
                writer = new BufferedOutputStream(new FileOutputStream(file));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        StringBuilder rpy = new StringBuilder();


        rpy.append(String.valueOf(angles[0]));
        rpy.append(",");
        rpy.append(String.valueOf(angles[1]));
        rpy.append(",");
        rpy.append(String.valueOf(angles[2]));
        rpy.append(",");
        rpy.append(String.valueOf(angles[3]));
        rpy.append("\n");

        try {
            writer.write(rpy.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void setUpperAngles(String limbkey, double[] angles) {

        // Only elements 1 to 3 of angles are copied; element 0 is skipped. An unknown key changes
        // nothing, but the array is still queued.
        switch(limbkey) {
            case "0" : upper[0] = 1; //indicates id
                       System.arraycopy(angles, 1, upper, 1, 3);
                       break;
            case "1" : upper[4] = 2; //indicates id
                       System.arraycopy(angles, 1, upper, 5, 3);
                       break;
            case "2" :  upper[12] = 3; //indicates id
                        System.arraycopy(angles,1, upper,13, 3);
                        break;
            case "3" :  upper[8] = 4; //indicates id
                        System.arraycopy(angles, 1, upper, 9, 3);
                        break;
            case "4" :  upper[16] = 5; //indicates id
                        System.arraycopy(angles, 1, upper, 17, 3);
                        break;
        }

        // The queue holds a reference to the shared upper array, not a copy. A reader therefore
        // sees the values from every key written so far, and later writes change an array the
        // reader already holds.
        synchronized(OrientationData.class) {
            if(!upperAngles.isEmpty())
                upperAngles.clear();
            upperAngles.add(upper);

        }
    }



    public static synchronized void setLowerAngles(String limbkey, double[] angles) {
        switch(limbkey) {
            case "0" : lower[0] = 7; //indicates id
                       System.arraycopy(angles, 1, lower, 1, 3);
                       break;
            case "1" : lower[4] = 8; //indicates id
                       System.arraycopy(angles, 1, lower, 5, 3);
                       break;
            case "2" :  lower[12] = 9; //indicates id
                        System.arraycopy(angles,1, lower,13, 3);
                        break;
            case "3" :  lower[8] = 10; //indicates id
                        System.arraycopy(angles, 1, lower, 9, 3);
                        break;
            case "4" :  lower[16] = 11; //indicates id
                        System.arraycopy(angles, 1, lower, 17, 3);
                        break;
        }

        synchronized(OrientationData.class) {
            if(!lowerAngles.isEmpty())
                lowerAngles.clear();
            lowerAngles.add(lower);
        }
    }

    /**
     * The arrays are replaced only when their queue still had an entry, so the array a reader last
     * polled keeps its values.
     */
    public static void flushAngles() {
        synchronized (OrientationData.class) {
            if(!upperAngles.isEmpty()) {
                upperAngles.clear();
                upper = new double[20];
            }
        }

        synchronized (OrientationData.class) {
            if(!lowerAngles.isEmpty()) {
                lowerAngles.clear();
                lower = new double[20];
            }
        }
    }

    /**
     * Poll and cache happen under one lock, so two readers cannot both take the same entry.
     */
    public static double[] getUpperAngles() throws Exception {
        synchronized (OrientationData.class) {
            if (!upperAngles.isEmpty()) {
                prev_upper = upperAngles.poll();
                return prev_upper;
            }
            return prev_upper;
        }
    }

    public static double[] getLowerAngles() throws Exception {
        synchronized (OrientationData.class) {
            if(!lowerAngles.isEmpty()) {
                prev_lower = lowerAngles.poll();
                return prev_lower;
            }
            return prev_lower;
        }
    }


}
