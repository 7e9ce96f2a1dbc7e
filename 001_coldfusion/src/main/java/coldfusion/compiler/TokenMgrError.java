package coldfusion.compiler;

/** The template holds characters no template can contain, such as those of a binary or encrypted file. */
public class TokenMgrError extends Error {
    public TokenMgrError(String message) {
        super(message);
    }
}
