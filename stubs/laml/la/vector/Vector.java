package la.vector;

import org.apache.commons.math3.linear.RealVector;

/**
 * Stand-in for LAML's Vector (LAML is served by no registry): only the members DriverEKF calls,
 * computed by commons-math3.
 */
public class Vector {
    private final RealVector v;

    public Vector(RealVector v) {
        this.v = v;
    }

    public RealVector getReal() {
        return v;
    }

    public Vector plus(Vector other) {
        return new Vector(v.add(other.v));
    }

    public Vector minus(Vector other) {
        return new Vector(v.subtract(other.v));
    }

    public Vector times(double factor) {
        return new Vector(v.mapMultiply(factor));
    }

    public double get(int index) {
        return v.getEntry(index);
    }

    public void set(int index, double value) {
        v.setEntry(index, value);
    }

    public int getDim() {
        return v.getDimension();
    }
}
