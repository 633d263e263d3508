package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.List;
import java.util.Map;

final class o {

    /** Empty string used to build the default value */
    private static String empty;

    /** Value returned for objects that cannot be converted */
    private static TypeSystem.Value defaultValue;

    static {
        // empty must be set before defaultValue, because converting a null here would return
        // defaultValue while it is still null.
        empty = new String("");
        // Conversion failures return this exact instance, and callers test it with ==. A freshly
        // converted empty string is a different object and is not taken as a failure.
        defaultValue = toValue(empty);
    }

    public static TypeSystem.Value a() {
        return defaultValue;
    }

    /**
     * Convert an Object to a Value
     * 
     * @param value
     *            Object to convert
     * 
     * @return A Value object
     */
    private static TypeSystem.Value toValue(Object value) {

        final TypeSystem.Value.Builder builder = TypeSystem.Value.newBuilder();

        // Shortcut, no conversion required
        if (value instanceof TypeSystem.Value) {
            // An existing Value is returned as is and the builder is discarded.
            return (TypeSystem.Value) value;
        }

        // Convert according to the type
        if (value instanceof String) {
            return builder.setType(TypeSystem.Value.Type.STRING).setString((String) value)
                    .build();

        } else if (value instanceof List) {

            TypeSystem.Value elemValue = null;
            boolean containsRefs = false;

            builder.setType(TypeSystem.Value.Type.LIST);

            // One unconvertible element makes the whole list return defaultValue. An empty list
            // gives a LIST with no items.
            for (Object elem : (List<?>) value) {
                elemValue = toValue(elem);
                if (elemValue == defaultValue) return defaultValue;
                containsRefs = elemValue.getContainsReferences() || containsRefs;
                builder.addListItem(elemValue);
            }

            if (containsRefs) {
                builder.setContainsReferences(true);
            }
            return builder.build();

        } else if (value instanceof Map) {

            boolean containsRefs = false;
            TypeSystem.Value key = null;
            TypeSystem.Value val = null;

            builder.setType(TypeSystem.Value.Type.MAP);

            // Keys and values are stored in two parallel lists
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {

                key = toValue(entry.getKey());
                val = toValue(entry.getValue());

                // For this undefined state, simply return it
                if (key == defaultValue || val == defaultValue) {
                    return defaultValue;
                }

                // Update the values
                containsRefs = containsRefs || key.getContainsReferences()
                        || val.getContainsReferences();
                builder.addMapKey(key);
                builder.addMapValue(val);
            }

            if (containsRefs) {
                builder.setContainsReferences(true);
            }
            return builder.build();

        } else if (value instanceof Double || value instanceof Float
                || value instanceof n && ((n) value).a()) {

            // Floating numbers are stored as strings
            return builder.setType(TypeSystem.Value.Type.STRING)//
                    .setString(value.toString()).build();

        } else if (value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long
                || value instanceof n && ((n) value).b()) {

            long longval = 0;
            if (value instanceof Number) {
                // Byte, Short, Integer and integral n values are widened to long.
                longval = ((Number) value).longValue();
            } else {
                f.a("getInt64 received non-Number");
            }
            return builder.setType(TypeSystem.Value.Type.INTEGER).setInteger(longval)
                    .build();

        } else if (value instanceof Boolean) {

            boolean boolval = ((Boolean) value).booleanValue();
            return builder.setType(TypeSystem.Value.Type.BOOLEAN).setBoolean(boolval)
                    .build();
        }

        // A null value also ends here and is logged as "null".
        f.a("Converting to Value from unknown object type: "
                + (value == null ? "null" : value.getClass().toString()));

        return defaultValue;
    }

}
