package la.vector;

import org.apache.commons.math3.linear.ArrayRealVector;

/**
 * Stand-in for LAML's DenseVector: a Vector built from its values, or empty.
 */
public class DenseVector extends Vector {

    public DenseVector() {
        super(new ArrayRealVector());
    }

    public DenseVector(double[] data) {
        super(new ArrayRealVector(data));
    }
}
