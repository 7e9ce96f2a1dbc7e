package coldfusion.runtime;

import coldfusion.util.Key;

/** The local variables of a running function. */
public class LocalScope extends Struct {
    /**
     * Looks up the key's text, so the lookup ignores case like any Struct.
     */
    public Object get(Key key) {
        return get(key.toString());
    }
}
