package coldfusion.compiler.validation;

/** A finding of a check run over a parsed template. */
public class CFMLValidationException extends Exception {
    /**
     * Checked, so every check that can report a finding declares it.
     */
    public CFMLValidationException(String message) {
        super(message);
    }
}
