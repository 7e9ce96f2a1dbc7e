/*
 * Sends a file or a byte array as the raw response body for a page tag, or only sets the response
 * content type. doStartTag unwraps include wrappers to reach the outer servlet response and clears
 * buffered page output when reset is on. It then streams the file or, if no file is set, the
 * variable, and ends page processing with AbortException. With neither set, it only applies the
 * type and lets the page continue. setContentType is shared by all three paths and rejects a
 * charset the JVM cannot decode.
 */
package coldfusion.tagext.net;

import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CachedBufferedOutputStream;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.OutputException;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;

public class ContentTag extends GenericTag {

	private static final GenericTagPermission tp = new GenericTagPermission("cfcontent");

	protected Permission getPermission() {
		return tp;
	}

	protected String type;
	protected String file;
	/**
	 * When true, the source file is deleted after sending, even if the copy failed; a failed
	 * delete is ignored.
	 */
	protected boolean delete = false;
	/**
	 * On by default, so buffered page output is discarded before the content is sent; resethead
	 * also clears the header buffers.
	 */
	protected boolean reset = true;
	protected boolean resethead = false;
	protected Object variable = null;

	public void setType(String s) {
		type = Utils.stripCRLF(s);
	}

	public String getType() {
		return type;
	}

	public void setFile(String s) {
		file = s.trim();
	}

	public String getFile() {
		return file;
	}

    /**
     * Only byte arrays are accepted. Null and every other type throw
     * UnsupportedVariableTypeException, after the field has already been assigned.
     */
    public void setVariable(Object v) {
		variable = v;
		if (!(v instanceof byte[]))
			throw new UnsupportedVariableTypeException(v);
    }

	public Object getVariable() {
		return variable;
	}

	public void setReset(boolean s) {
		reset = s;
	}

	public boolean isReset() {
		return reset;
	}

	public boolean isResethead(){
		return resethead;
	}
	
	public void setResethead(boolean resetHead){
		resethead = resetHead;
	}	
	
	public void setDeletefile(boolean s) {
		delete = s;
	}

	public boolean isDeletefile() {
		return delete;
	}

  public void release() {
		type = null;
		file = null;
		variable = null;
		delete = false;
		reset = true;
		super.release();
	}

	public int doStartTag() throws JspException {

    onTagStart();
   	ServletResponse resp = pageContext.getResponse();

	// Include wrappers are removed so that getOutputStream is requested from the outermost
	// response.
	while(resp instanceof JspWriterIncludeResponse) {
	    resp = ((JspWriterIncludeResponse)resp).getResponse();
    }

	// Clearing applies only when the writer is a CFOutput; any other writer keeps what was already
	// written.
	if (reset && out instanceof CFOutput) {
		((CFOutput)out).clearAll();
		if (resethead)
			((CFOutput)out).clearHeaderBuffers();
	}

	if (file != null) {

		File f = VFSFileFactory.getFileObject(file);
		// An empty path or a missing file fails before any output stream is requested.
		if ((file.length() == 0) || (!f.exists()))
			throw new FileNotFoundException(file);

		jakarta.servlet.ServletOutputStream outputStream;
		try {
			// getOutputStream throws IllegalStateException if a writer was already obtained on
			// this response; that case is reported as ContentAfterFlushException.
			outputStream = resp.getOutputStream();
		}
		catch (IllegalStateException ex) {
			throw new ContentAfterFlushException();
		}
		catch (IOException ex) {
			throw new OutputException(ex);
		}

		if (pageContext instanceof NeoPageContext)
			((NeoPageContext)pageContext).setFlushOutput(false);

		BufferedInputStream in = null;
		try {

			OutputStream o;
			// A CachedBufferedOutputStream is written through directly; any other stream gets a
			// BufferedOutputStream in front of it.
			if (outputStream instanceof CachedBufferedOutputStream)
				o = outputStream;
			else
				o = new BufferedOutputStream(outputStream);

			in = new BufferedInputStream(VFSFileFactory.getInputStream(f));

			// URLConnection.guessContentTypeFromStream needs mark support, which
			// BufferedInputStream provides. If the bytes give no match, the file name is tried,
			// and the type can still remain null.
			if (type == null)
				type = java.net.URLConnection.guessContentTypeFromStream(in);
			if (type == null)
				type = coldfusion.util.MimeTypeUtils.guessMimeType(file);

			setContentType(resp);

			// num starts as the buffer size and is then reused for the byte count each read
			// returns.
			int num = 8192;
			byte[] bytes = new byte[num];
			while ((num = in.read(bytes, 0, bytes.length)) != -1) {
				if (o instanceof CachedBufferedOutputStream)
					((CachedBufferedOutputStream)o).writeThrough(bytes, 0,
							num);
				else
					o.write(bytes, 0, num);
	        }
			o.flush();

		}
		catch (java.net.SocketException sockEx) {
			// socket errors are ignored
		}
		catch (IOException ex) {
			throw new OutputException(ex);
		}
		finally {
			try {
                // in is still null if opening the file failed; the resulting exception is
                // swallowed so the delete step still runs.
                in.close();
			}
			catch (Exception ex) {
			}
			if (delete) {
				try {
					f.delete();
				}
				catch (Exception e) {
				}
			}
		}
		// Ends page processing once the file has been sent.
		throw new AbortException();
	}
	else if (variable != null) {
		jakarta.servlet.ServletOutputStream outputStream;
		try {
			outputStream = resp.getOutputStream();
		}
		catch (IllegalStateException ex) {
			throw new ContentAfterFlushException();
		}
		catch (IOException ex) {
			throw new OutputException(ex);
		}

		if (pageContext instanceof NeoPageContext)
			((NeoPageContext)pageContext).setFlushOutput(false);

		// The content type is set before any bytes are written.
		setContentType(resp);

		byte[] v = (byte[]) variable;
		try {
			OutputStream o;
			if (outputStream instanceof CachedBufferedOutputStream) {
				o = outputStream;
				((CachedBufferedOutputStream)o).writeThrough(v);
			}
			else {
				o = new BufferedOutputStream(outputStream);
				o.write(v, 0, v.length);
			}
			o.flush();
		}
		catch (java.net.SocketException sockEx) {
			// socket errors are ignored
		}
		catch (IOException ex) {
			throw new OutputException(ex);
		}

		throw new AbortException();
	}
	else {
		setContentType(resp);
		// With no file and no variable, only the content type is applied and the page keeps
		// running.
		return Tag.EVAL_PAGE;
	}
}

	/**
	 * Does nothing when type is null. For "text/xml; charset=utf-8", the text after "charset=" is
	 * trimmed and upper-cased to "UTF-8", which is in the built-in list, so the test is skipped.
	 * Any other name is tested by decoding a small byte array with it.
	 */
	private void setContentType(ServletResponse resp) {

		if (type != null) {

			if (type.indexOf("charset=") != -1) {
				String charset = type.substring(type.indexOf("charset=") + 8).trim().toUpperCase();
				if (!charset.equals("UTF-8")
					 && !charset.equals("ISO-8859-1")
					 && !charset.equals("UTF-16")
					 && !charset.equals("US-ASCII")
					 && !charset.equals("UTF-16BE")
					 && !charset.equals("UTF-16LE")) {
					try {
						byte[] foo = { 102, 111, 111 };
						new String(foo, charset);
					}
					catch (Exception e) {
						// On an unknown charset, the response falls back to text/html before the
						// exception is thrown.
						resp.setContentType("text/html");
						throw new UnsupportedCharsetException(charset, type);
					}
				}
			}

			resp.setContentType(type);
		}
	}

	public int doEndTag() throws JspException {

    onTagEnd();
		return file != null ? Tag.SKIP_PAGE : Tag.EVAL_PAGE;
	}

	/* Exceptions */

	public static class ContentAfterFlushException extends coldfusion.runtime.TemplateException {
	}

	public class FileNotFoundException
		extends coldfusion.runtime.ApplicationException {
		private String file;

		/**
		 * Keeps the requested path so getFile can return it.
		 */
		FileNotFoundException(String file) {
			super();
			this.file = file;
		}

		public String getFile() {
			return file;
		}
	}

	public class UnsupportedCharsetException
		extends coldfusion.tagext.InvalidTagAttributeException {
		private String charset;

		UnsupportedCharsetException(String charset, String typeValue) {
			super("cfcontent", "type", typeValue);
			this.charset = charset;
		}

		public String getCharSet() {
			return charset;
		}
	}

	public class UnsupportedVariableTypeException extends
			coldfusion.tagext.InvalidTagAttributeException {
		public String typeName;

		/**
		 * The class name is recorded only for a non-null value.
		 */
		UnsupportedVariableTypeException(Object v) {
			super("cfcontent", "variable", v);
			if (v != null)
				typeName = v.getClass().getName();
		}
	}

}
