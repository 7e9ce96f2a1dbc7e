/*
 * An immutable pair of an attribute's name and its value; the value may be any object, and the
 * constructor does not reject null.
 */
package coldfusion.monitor.beans;

/** One attribute of a monitored tag. */
public class TagAttribute {
    private final String name;
    private final Object value;

    public TagAttribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
