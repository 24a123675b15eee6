/*
 * Wraps a commons-math3 RealMatrix, and each operation returns a new Matrix around the result,
 * leaving this one unchanged.
 */
package la.matrix;

import la.vector.Vector;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Stand-in for LAML's Matrix (LAML is served by no registry): only the members DriverEKF calls,
 * computed by commons-math3.
 */
public class Matrix {
    private final RealMatrix m;

    public Matrix(RealMatrix m) {
        this.m = m;
    }

    public RealMatrix getReal() {
        return m;
    }

    public Matrix getColumns(int column) {
        return new Matrix(m.getSubMatrix(0, m.getRowDimension() - 1, column, column));
    }

    public Matrix times(double factor) {
        return new Matrix(m.scalarMultiply(factor));
    }

    public Matrix plus(Matrix other) {
        return new Matrix(m.add(other.m));
    }

    public Matrix minus(Matrix other) {
        return new Matrix(m.subtract(other.m));
    }

    public Matrix mtimes(Matrix other) {
        return new Matrix(m.multiply(other.m));
    }

    public Matrix transpose() {
        return new Matrix(m.transpose());
    }

    public Vector operate(Vector b) {
        return new Vector(m.operate(b.getReal()));
    }
}
