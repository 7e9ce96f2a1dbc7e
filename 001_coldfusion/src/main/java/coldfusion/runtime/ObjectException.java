package coldfusion.runtime;

/** An error in creating or using an object from a page. */
public class ObjectException extends ExpressionException {
}
