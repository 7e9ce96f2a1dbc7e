package coldfusion.security;

/** The server may not send requests to the URL. */
public class OutboundUrlNotAllowedException extends Exception {
    public OutboundUrlNotAllowedException(String url) {
        super("Outbound requests to " + url + " are not allowed.");
    }
}
