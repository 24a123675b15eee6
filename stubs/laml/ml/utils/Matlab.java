package ml.utils;

import la.matrix.Matrix;
import la.vector.Vector;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * Stand-in for LAML's Matlab helpers (LAML is served by no registry): only the functions DriverEKF
 * calls, computed by commons-math3.
 */
public class Matlab {

    public static Matrix diag(double[] values) {
        return new Matrix(MatrixUtils.createRealDiagonalMatrix(values));
    }

    public static Matrix eye(int n) {
        return new Matrix(MatrixUtils.createRealIdentityMatrix(n));
    }

    public static double sumAll(Matrix a) {
        double sum = 0;
        for(double[] row : a.getReal().getData())
            for(double value : row)
                sum += value;
        return sum;
    }

    public static double norm(double[] values) {
        return new ArrayRealVector(values, false).getNorm();
    }

    public static double norm(Vector v) {
        return v.getReal().getNorm();
    }

    /**
     * A / B, that is A times the inverse of B.
     */
    public static Matrix mrdivide(Matrix a, Matrix b) {
        return new Matrix(a.getReal().multiply(new LUDecomposition(b.getReal()).getSolver().getInverse()));
    }
}
