package com.mivavio.DriverEKF;

public class LowerAHRSDriver_Series33000004 extends AHRSDriver{

    @Override
    public double[] applyToSingle(double[] data) {
        //Extract hard offsets and soft offsets from parent class
        double[] v = super.getHardOffsets();
        double[][] invW = super.getSoftOffsets();

        // This mounting takes accel from raw columns 3, 1, 2 and gyro from 6, 4, 5 with their own
        // signs.
        double aX = -0.0024188*data[3];
        double aY = 0.0024188*data[1];
        double aZ = -0.0024188*data[2];
        double gX = 0.0002864*data[6];
        double gY = -0.0002864*data[4];
        double gZ = 0.0002864*data[5];
        // Mag axes are reordered without sign flips, unlike the Core and Upper drivers.
        double mX = data[9];
        double mY = data[7];
        double mZ = data[8];

        //Correct soft and hard iron errors for the magnetometers
        double vX = mX-v[0];
        double vY = mY-v[1];
        double vZ = mZ-v[2];
        mX = invW[0][0]*vX + invW[0][1]*vY + invW[0][2]*vZ;
        mY = invW[1][0]*vX + invW[1][1]*vY + invW[1][2]*vZ;
        mZ = invW[2][0]*vX + invW[2][1]*vY + invW[2][2]*vZ;

        //Collect output
        double[] output = {data[0],aX,aY,aZ,gX,gY,gZ,mX,mY,mZ};
        return output;
    }

    
}
