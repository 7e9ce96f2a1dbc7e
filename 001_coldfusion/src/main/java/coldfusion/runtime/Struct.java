package coldfusion.runtime;

import java.util.TreeMap;

/** The page language's struct: a map whose keys ignore case. */
public class Struct extends TreeMap<String, Object> {
    public Struct() {
        // Keys compare ignoring case, so "Type" and "TYPE" are one entry; a null key throws.
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
