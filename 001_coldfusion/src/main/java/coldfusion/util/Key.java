package coldfusion.util;

/** A variable name the runtime looks up often. */
public final class Key {
    /** The attributes a custom tag was called with. */
    public static final Key ATTRIBUTE = new Key("ATTRIBUTES");

    private final String name;

    /**
     * Private, so only the constants declared here exist, and keys compare by identity.
     */
    private Key(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
