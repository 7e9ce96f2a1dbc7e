/*
 * Because it is a Vector, an array's methods are synchronized and it grows as needed.
 */
package coldfusion.runtime;

import java.util.Vector;

/** The page language's array. */
public class Array extends Vector<Object> {
    public Array() {
    }

    public Array(int initialCapacity) {
        super(initialCapacity);
    }
}
