// Stand-in for the Tag Manager runtime's TypeSystem, which no registry serves: only the Value,
// its Type and its Builder that com.google.tagmanager.o calls.
package com.google.analytics.midtier.proto.containertag;

import java.util.ArrayList;
import java.util.List;

public final class TypeSystem {

    public static final class Value {

        public enum Type { STRING, LIST, MAP, INTEGER, BOOLEAN }

        private Type type;
        private String string;
        private long integer;
        private boolean bool;
        private boolean containsReferences;
        private final List<Value> listItems = new ArrayList<Value>();
        private final List<Value> mapKeys = new ArrayList<Value>();
        private final List<Value> mapValues = new ArrayList<Value>();

        public static Builder newBuilder() {
            return new Builder();
        }

        public boolean getContainsReferences() {
            return containsReferences;
        }

        public static final class Builder {
            private final Value value = new Value();

            public Builder setType(Type type) {
                value.type = type;
                return this;
            }

            /**
             * Stores null, where a protobuf setter throws NullPointerException.
             */
            public Builder setString(String string) {
                value.string = string;
                return this;
            }

            public Builder setInteger(long integer) {
                value.integer = integer;
                return this;
            }

            public Builder setBoolean(boolean bool) {
                value.bool = bool;
                return this;
            }

            public Builder setContainsReferences(boolean containsReferences) {
                value.containsReferences = containsReferences;
                return this;
            }

            public Builder addListItem(Value item) {
                value.listItems.add(item);
                return this;
            }

            public Builder addMapKey(Value key) {
                value.mapKeys.add(key);
                return this;
            }

            public Builder addMapValue(Value val) {
                value.mapValues.add(val);
                return this;
            }

            /**
             * Unlike a protobuf builder, which builds a new message, this returns the one Value it
             * keeps filling, so later setter calls change it.
             */
            public Value build() {
                return value;
            }
        }
    }
}
