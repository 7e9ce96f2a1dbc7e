/*
 * A runtime error with a fixed message, so getMessage never consults the messages bundle.
 */
package coldfusion.runtime;

public class RequestTimedOutException extends NeoException {
    public RequestTimedOutException() {
        super("The request has exceeded the allowable time limit.");
    }
}
