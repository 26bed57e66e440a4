/*
 * A point of three doubles that Curve uses for spline control points. multiply and add build the
 * weighted sums in Curve.eq, and normalize clamps x and y to 0–255, using x as a table index and y
 * as the value.
 */
package com.lanlano.picstory.module.filter;

public class CurvePoint implements Comparable<Object> {
    double x, y, z;

    CurvePoint() {
        x = 0;
        y = 0;
        z = 0;
    }

    public CurvePoint(double vx, double vy, double vz) {

        x = vx;
        y = vy;
        z = vz;
    }

    CurvePoint(CurvePoint v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /**
     * multiply, add and subtract return new points and leave this one unchanged.
     */
    CurvePoint multiply(double mult) {
        return new CurvePoint(x * mult, y * mult, z * mult);

    }

    CurvePoint add(CurvePoint v) {
        return new CurvePoint(x + v.x, y + v.y, z + v.z);
    }

    CurvePoint subtract(CurvePoint v) {
        return new CurvePoint(x - v.x, y - v.y, z - v.z);
    }

    boolean lessThan(CurvePoint v) {
        return (x < v.x);
    }

    /**
     * Compares all three coordinates for exact double equality, unlike compareTo and lessThan,
     * which look at x only.
     */
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof CurvePoint)) {
            CurvePoint v = (CurvePoint) obj;
            return (x == v.x) && (y == v.y) && (z == v.z);
        }
        return false;
    }

    /**
     * Orders by x alone, so (1,2,0) and (1,5,0) compare as 0 even though equals returns false for
     * them.
     */
    public int compareTo(Object obj) {

        if (obj == null) throw new NullPointerException("Null comparison argument");
        if (!(obj instanceof CurvePoint)) throw new ClassCastException("Object to compare is not CurvePoint");
        CurvePoint arg = (CurvePoint) obj;
        return (x < arg.x ? -1 : (x == arg.x ? 0 : 1));
    }
}
