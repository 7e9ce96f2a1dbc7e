/*
 * An application exception for a font file that could not be loaded, which keeps the file's path
 * in a public field next to the cause.
 */
package coldfusion.document.font;

import coldfusion.runtime.ApplicationException;

public class DocumentFontException extends ApplicationException {
	private static final long serialVersionUID = 1L;
	
	public String path = null;
	
	public DocumentFontException(String path, Throwable ex)
    		{
				super(ex);
				this.path = path;
	}
	
}
