package com.google.tagmanager;

final class n extends Number implements Comparable {

    private long value;
    private boolean integral;

    /**
     * This constructor is the only one and always marks the value integral, so a() is false for
     * every instance.
     */
    private n(long value) {
        this.value = value;
        this.integral = true;
    }

    private int compare(n other) {
        // Two integral values compare as longs; otherwise they compare as doubles, where a
        // non-integral value reads as 0.
        return integral && other.integral
                ? Long.compare(value, other.value)
                : Double.compare(doubleValue(), other.doubleValue());
    }

    public static n a(long longVal) {
        return new n(longVal);
    }

    public final boolean a() {
        return !integral;
    }

    public final boolean b() {
        return integral;
    }

    /**
     * Get the byte value for that number
     * 
     * @return Byte value
     */
    @Override
    public final byte byteValue() {
        // The value narrows through int, so 300 becomes 44.
        return (byte) intValue();
    }

    @Override
    public final int compareTo(Object another) {
        return compare((n) another);
    }

    /**
     * Get the double value for that number
     * 
     * @return Double value, 0 when not integral
     */
    @Override
    public final double doubleValue() {
        double valued = 0.0;
        if (integral) {
            valued = value;
        }
        return valued;
    }

    /**
     * Compare this value with another number of this type
     * 
     * @param o
     *            Another number
     * 
     * @return True if they are identical
     */
    @Override
    public final boolean equals(Object o) {
        // Equality follows the comparison, matching hashCode, which also uses the long value.
        return o instanceof n && compare((n) o) == 0;
    }

    /**
     * Get the float value for that number
     * 
     * @return Float value
     */
    @Override
    public final float floatValue() {
        return (float) doubleValue();
    }

    /**
     * Compute the hash
     * 
     * @return Integer code
     */
    @Override
    public final int hashCode() {
        return Long.hashCode(longValue());
    }

    /**
     * Get the int value for that number
     * 
     * @return Integer value
     */
    @Override
    public final int intValue() {
        return (int) longValue();
    }

    /**
     * Get the long value for that number
     * 
     * @return Long value, 0 when not integral
     */
    @Override
    public final long longValue() {
        long lval = 0;
        if (integral) {
            lval = value;
        }
        return lval;
    }

    /**
     * Get the short value for that number
     * 
     * @return Short value
     */
    @Override
    public final short shortValue() {
        // The value narrows through int, so 70000 becomes 4464.
        return (short) intValue();
    }

    /**
     * To String
     * 
     * @return Long or Double String representation
     */
    @Override
    public final String toString() {
        // A non-integral value always prints as "0.0".
        return integral ? Long.toString(value) : Double.toString(0.0);
    }
}
