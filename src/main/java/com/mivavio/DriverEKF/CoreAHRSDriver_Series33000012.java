/*
 * Turns one raw 10-column row into calibrated values. Column 0 passes through unchanged. Columns
 * 1-6 are reordered, sign-flipped and scaled into accelerometer and gyro axes. Columns 7-9 are
 * reordered into magnetometer axes, then corrected with the offsets held by the base class.
 */
package com.mivavio.DriverEKF;

public class CoreAHRSDriver_Series33000012 extends AHRSDriver{

    @Override
    public double[] applyToSingle(double[] data) {
        //Extract hard offsets and inverse soft offsets
        double[] v = super.getHardOffsets();
        double[][] invW = super.getSoftOffsets();

        // Axis order is reversed: output x reads column 3 and output z reads column 1.
        double aX = -0.0024188*data[3];
        double aY = -0.0024188*data[2];
        double aZ = -0.0024188*data[1];
        double gX = 0.0002864*data[6];
        double gY = 0.0002864*data[5];
        double gZ = 0.0002864*data[4];
        double mX = data[9];
        double mY = data[8];
        double mZ = -data[7];

        //Correct hard and soft iron for magnetometers
        double vX = mX-v[0];
        double vY = mY-v[1];
        double vZ = mZ-v[2];
        // Computes m' = invW·(m − v); with the default zero offset and identity matrix, the
        // magnetometer values pass through unchanged.
        mX = invW[0][0]*vX + invW[0][1]*vY + invW[0][2]*vZ;
        mY = invW[1][0]*vX + invW[1][1]*vY + invW[1][2]*vZ;
        mZ = invW[2][0]*vX + invW[2][1]*vY + invW[2][2]*vZ;

        //Output new value
        double[] output = {data[0],aX,aY,aZ,gX,gY,gZ,mX,mY,mZ};
        return output;
    }
}
