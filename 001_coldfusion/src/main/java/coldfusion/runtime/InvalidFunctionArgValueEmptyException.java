/*
 * An empty function argument; the bundle message fills {argPosition} and {functionName} from these
 * public fields.
 */
package coldfusion.runtime;

public class InvalidFunctionArgValueEmptyException extends ExpressionException {
    public String argPosition;
    public String functionName;

    public InvalidFunctionArgValueEmptyException(String argPosition, String functionName) {
        this.argPosition = argPosition;
        this.functionName = functionName;
    }
}
