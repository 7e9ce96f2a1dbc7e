/*
 * A function argument outside its allowed values. With no message given, NeoException fills the
 * bundle text from these four public fields by name.
 */
package coldfusion.runtime;

public class InvalidFunctionArgValueException extends ExpressionException {
    public String argName;
    public String functionName;
    public String value;
    public String allowed;

    public InvalidFunctionArgValueException(String argName, String functionName, String value, String allowed) {
        this.argName = argName;
        this.functionName = functionName;
        this.value = value;
        this.allowed = allowed;
    }
}
