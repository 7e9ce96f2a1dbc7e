package coldfusion.runtime;

/** An exception a page throws with its own type, message, detail and error code. */
public class CustomException extends ApplicationException {
    private final String type;
    private final String errorCode;

    /**
     * type replaces the Java class name as the error's type that ExceptionScope reports.
     */
    public CustomException(String type, String message, String detail, String errorCode) {
        super(message, detail);
        this.type = type;
        this.errorCode = errorCode;
    }

    public String getType() {
        return type;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
