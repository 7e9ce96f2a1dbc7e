/*
 * An invalid numeric function argument. With no message set, its bundle text takes {functionName},
 * {argIndex}, {value} and {expected} from these public fields.
 */
package coldfusion.runtime;

public class InvalidFunctionArgException extends ExpressionException {
    public String functionName;
    public int argIndex;
    public int value;
    public String expected;

    public InvalidFunctionArgException(String functionName, int argIndex, int value, String expected) {
        this.functionName = functionName;
        this.argIndex = argIndex;
        this.value = value;
        this.expected = expected;
    }
}
