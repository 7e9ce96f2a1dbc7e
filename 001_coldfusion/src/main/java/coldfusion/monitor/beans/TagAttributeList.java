package coldfusion.monitor.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes of a monitored tag or function call, in the order they were added. */
public class TagAttributeList {
    /**
     * Insertion order is kept; adding a name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public TagAttributeList() {
    }

    public TagAttributeList(String name, Object value) {
        addTagAttribute(name, value);
    }

    public static TagAttributeList getInstance(String name, Object value) {
        return new TagAttributeList(name, value);
    }

    public TagAttributeList addTagAttribute(String name, Object value) {
        attributes.put(name, value);
        // Returns this, so adds can be chained.
        return this;
    }

    public Map<String, Object> getTagAttributes() {
        // The live map, not a copy: changes through it change this list.
        return attributes;
    }
}
