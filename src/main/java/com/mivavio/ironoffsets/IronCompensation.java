package com.mivavio.ironoffsets;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Fits an ellipsoid to a node's magnetometer samples. Its centre is the hard-iron offset v, and
 * invW, the inverse soft-iron matrix, maps invW(m - v) onto a sphere of the ellipsoid's mean radius.
 */
public class IronCompensation {

    private static final double FAILED = 100; // fit error, in percent, returned when no ellipsoid fits
    private RealVector v; // hard-iron offset
    private RealMatrix invW; // inverse soft-iron matrix

    /**
     * @param data rows of raw magnetometer x, y, z
     * @param orientation raw column of each node axis
     * @param sign sign of each node axis
     * @return RMS distance of the corrected samples from the sphere, in percent of its radius
     */
    public double calcOffsets(double[][] data, int[] orientation, int[] sign) {
        int rows = data.length;
        if(rows < 9)
            return FAILED;
        double[][] m = new double[rows][3];
        double[] mean = new double[3];
        for(int row = 0; row < rows; row++) {
            for(int axis = 0; axis < 3; axis++) {
                m[row][axis] = sign[axis] * data[row][orientation[axis]];
                mean[axis] += m[row][axis] / rows;
            }
        }
        // About the mean: a x^2 + b y^2 + c z^2 + 2d xy + 2e xz + 2f yz + 2g x + 2h y + 2i z = 1
        double[][] design = new double[rows][];
        for(int row = 0; row < rows; row++) {
            double x = m[row][0] - mean[0], y = m[row][1] - mean[1], z = m[row][2] - mean[2];
            design[row] = new double[]{x * x, y * y, z * z, 2 * x * y, 2 * x * z, 2 * y * z, 2 * x, 2 * y, 2 * z};
        }
        double[] eigenvalues;
        try {
            double[] q = new QRDecomposition(MatrixUtils.createRealMatrix(design)).getSolver()
                    .solve(new ArrayRealVector(rows, 1.0)).toArray();
            RealMatrix a = MatrixUtils.createRealMatrix(new double[][]{
                    {q[0], q[3], q[4]}, {q[3], q[1], q[5]}, {q[4], q[5], q[2]}});
            RealVector centre = new LUDecomposition(a).getSolver()
                    .solve(new ArrayRealVector(new double[]{q[6], q[7], q[8]})).mapMultiply(-1);
            // (m - centre)' a (m - centre) = 1 + centre' a centre
            EigenDecomposition shape = new EigenDecomposition(
                    a.scalarMultiply(1 / (1 + centre.dotProduct(a.operate(centre)))));
            eigenvalues = shape.getRealEigenvalues();
            for(double eigenvalue : eigenvalues)
                if(!(eigenvalue > 0))
                    return FAILED; // not an ellipsoid
            invW = shape.getSquareRoot();
            v = centre.add(new ArrayRealVector(mean));
        } catch (MathIllegalArgumentException | ArithmeticException e) {
            return FAILED; // the points don't span three axes
        }
        double radius = 0;
        for(double eigenvalue : eigenvalues)
            radius += 1 / Math.sqrt(eigenvalue) / 3;
        invW = invW.scalarMultiply(radius);

        double squares = 0;
        for(double[] sample : m) {
            double error = invW.operate(new ArrayRealVector(sample).subtract(v)).getNorm() / radius - 1;
            squares += error * error;
        }
        return Math.sqrt(squares / rows) * 100;
    }

    /**
     * @return "vx,vy,vz"
     */
    public String getHardResults() {
        return join(v.toArray());
    }

    /**
     * @return the nine values of invW, row by row
     */
    public String getSoftResults() {
        double[][] rows = invW.getData();
        return join(rows[0]) + "," + join(rows[1]) + "," + join(rows[2]);
    }

    private static String join(double[] values) {
        StringBuilder result = new StringBuilder();
        for(double value : values) {
            if(result.length() > 0)
                result.append(',');
            result.append(value);
        }
        return result.toString();
    }
}
