package coldfusion.runtime;

/** The attributes or arguments of a tag, by name; names ignore case. */
public class AttributeCollection extends Struct {
}
