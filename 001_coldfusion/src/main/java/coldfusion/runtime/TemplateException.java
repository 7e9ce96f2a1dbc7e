package coldfusion.runtime;

/** An error in how a template uses a tag or the response. */
public class TemplateException extends NeoException {
}
