/*
 * An integer argument outside a bound. It sets no message, so NeoException fills the bundle text's
 * {name} placeholders from these public fields.
 */
package coldfusion.runtime;

public class IntegerOutOfBoundsException extends ExpressionException {
    public String functionName;
    public int argIndex;
    public int value;
    public String operator;
    public int bound;

    public IntegerOutOfBoundsException(String functionName, int argIndex, int value, String operator, int bound) {
        this.functionName = functionName;
        this.argIndex = argIndex;
        this.value = value;
        this.operator = operator;
        this.bound = bound;
    }
}
