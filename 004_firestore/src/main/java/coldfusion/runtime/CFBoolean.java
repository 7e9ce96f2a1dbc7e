/*
 * Holds an immutable boolean; toString gives "true" or "false", as String.valueOf does.
 */
package coldfusion.runtime;

/** A boolean of the page language. */
public final class CFBoolean {
    private final boolean value;

    public CFBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
