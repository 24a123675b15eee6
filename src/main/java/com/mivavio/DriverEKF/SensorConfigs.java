package com.mivavio.DriverEKF;

/**
 * Used to specify the orientation and sign of the nodes
 */
public class SensorConfigs {

    // Magnetometer for Series: 33000008
    public static int[] MODULE_ORIENTATION_SERIES33000008 = {2,0,1};
    // Accelerometers and Gyros will all have the sign set correctly
    public static int[] MODULE_SIGN_SERIES33000008 = {1,-1,-1};

    // Orientation and sign for series:33000012
    // For the CoreModule
    public static int[] MODULE_ORIENTATION_SERIES33000012 = {2,1,0};
    /**
     * Sign arrays hold only 1 or -1, one per output axis.
     */
    public static int[] MODULE_SIGN_SERIES33000012 = {1,1,-1};
    // For the Upper Arm
    public static int[] UPPERNODE_ORIENTATION_SERIES33000012 = {1,0,2};
    public static int[] UPPERNODE_SIGN_SERIES33000012 = {1,1,-1};

    // For upper Arm
    public static int[] UPPERNODE_ORIENTATION_SERIES33000004 = {1,0,2};
    public static int[] UPPERNODE_SIGN_SERIES33000004 = {1,1,-1};
    // For lower Arm
    public static int[] LOWERNODE_ORIENTATION_SERIES33000004 = {2,0,1};
    // Accelerometers and Gyros will all have the sign set correctly
    public static int[] LOWERNODE_SIGN_SERIES33000004 = {1,1,1};
}
