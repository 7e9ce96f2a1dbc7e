package coldfusion.runtime;

/** An abort that reports an error to the page's error handlers. */
public class AbortMessageException extends AbortException {
}
