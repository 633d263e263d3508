package com.google.tagmanager;

final class n extends Number implements Comparable {

    private long a;
    private boolean b;

    /**
     * This constructor is the only one and always marks the value integral, so a() is false for
     * every instance.
     */
    private n(long value) {
        this.a = value;
        this.b = true;
    }

    private int a(n other) {
        // Two integral values compare as longs; otherwise they compare as doubles, where a
        // non-integral value reads as 0.
        return b && other.b
                ? new Long(a).compareTo(Long.valueOf(other.a))
                : Double.compare(doubleValue(), other.doubleValue());
    }

    public static n a(long longVal) {
        return new n(longVal);
    }

    public final boolean a() {
        return !b;
    }

    public final boolean b() {
        return b;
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
        return a((n) another);
    }

    /**
     * Get the double value for that number
     * 
     * @return Double value, 0 when not integral
     */
    @Override
    public final double doubleValue() {
        double valued = 0.0;
        if (b) {
            valued = a;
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
        return o instanceof n && a((n) o) == 0;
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
        return new Long(longValue()).hashCode();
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
        if (b) {
            lval = a;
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
        return b ? Long.toString(a) : Double.toString(0.0);
    }
}
