package coldfusion.compiler;

/**
 * The template holds characters no template can contain, such as those of a binary or encrypted
 * file. Part of the stand-in for the page compiler's parser.
 */
public class TokenMgrError extends Error {
    /**
     * An Error, not an Exception, so catch (Exception) does not catch it.
     */
    public TokenMgrError(String message) {
        super(message);
    }
}
