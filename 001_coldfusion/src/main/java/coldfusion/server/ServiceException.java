package coldfusion.server;

/** A service could not start. */
public class ServiceException extends Exception {
    /**
     * The cause holds the failure underneath, such as the IOException from reading the settings
     * file.
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
