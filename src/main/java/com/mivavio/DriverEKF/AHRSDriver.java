/*
 * Applies magnetometer calibration to rows of 10 sensor columns. It holds a hard offset vector and
 * a soft matrix, which default to zero and the identity. Subclasses turn one raw row into
 * calibrated values through applyToSingle and read the offsets through the getters. applyToBatch
 * runs that over each row and checks the widths.
 */
package com.mivavio.DriverEKF;

public abstract class AHRSDriver {
    private double[] v = {0,0,0};
    private double[][] invW = {{1.0,0.0,0.0},{0.0,1.0,0.0},{0.0,0.0,1.0}};
    /**
     * Every input row and every row returned by applyToSingle must have exactly this many columns.
     */
    private int numCols = 10;

    /**
     * Stores the given arrays themselves, not copies; subclasses index them as a 3-vector and a
     * 3x3 matrix.
     */
    public void setOffsets(double[] hard, double[][] soft){
        v = hard;
        invW = soft;
    }

    public abstract double[] applyToSingle(double[] data);
    public double[][] applyToBatch(double[][] data){
        int rows = data.length;
        // Only the first row's width is checked, and an empty array fails on data[0].
        int cols = data[0].length;
        if(cols != numCols) {
            throw new IllegalArgumentException("Error, wrong number of columns");
        }
        double[][] result = new double[rows][cols];
        double [] rowResult;
        for (int row = 0 ; row<rows; row++){
            rowResult = applyToSingle(data[row]);
            if(rowResult.length!=numCols) {
                throw new IllegalArgumentException("Error, returned wrong number of columns");
            }
            // Replaces the preallocated row with the array that applyToSingle returned.
            result[row] = rowResult;
        }
        if(result.length != data.length)  {
            throw new IllegalArgumentException("Error, length of result does not match input");
        }
        return result;
    }
    public double[] getHardOffsets() {return v;}
    public double[][] getSoftOffsets() {return invW;}
}
