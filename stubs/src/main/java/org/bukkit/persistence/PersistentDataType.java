// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.persistence;

/**
 * How a complex value Z is stored as a primitive value T. Only the built-in primitive types exist here.
 */
public interface PersistentDataType<T, Z> {
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<T> getPrimitiveType();

    Class<Z> getComplexType();

    /** A type whose stored and complex forms are the same class. */
    final class Primitive<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        private Primitive(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
