package la.matrix;

import org.apache.commons.math3.linear.MatrixUtils;

/**
 * Stand-in for LAML's DenseMatrix: a Matrix built from rows.
 */
public class DenseMatrix extends Matrix {

    public DenseMatrix(double[][] data) {
        super(MatrixUtils.createRealMatrix(data));
    }
}
