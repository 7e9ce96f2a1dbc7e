/*
 * Holds PDF output settings around an iText PdfWriter that is bound to the inherited document and
 * the given stream. These settings are passwords, permissions, viewer preferences, a font mapper
 * and encryption. Order matters: setEncryption reads the passwords and permissions already set, so
 * they must be set first. getWriter opens the document and applies viewer preferences only on its
 * first call. Preferences set after that call have no effect.
 */
package coldfusion.document.pdf;

import coldfusion.document.DocumentPageLayout;
import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;

public class PdfDocumentProperties extends DocumentProperties {
	public static final String FORMAT = "pdf";
	public static final String ENCRYPT_128_BIT = "128-bit";
	public static final String ENCRYPT_40_BIT = "40-bit";
	public static final String ENCRYPT_NONE = "none";
	
	private String userPassword;
	private String ownerPassword;
	private PdfViewerPreferences preference;
	private PdfPermissions pdfPermissions;
	private String encryption;
	private PdfDocumentWriter writer;
	private FontMapper fontMapper;
	private PdfWriter pdfWriter;
	
	public PdfDocumentProperties(DocumentPageLayout pageLayout,
			OutputStream out) throws DocumentException
	{
		super(pageLayout);
		// The writer is bound to the document inherited from DocumentProperties. That document is
		// opened later, in getWriter.
		pdfWriter = PdfWriter.getInstance(document, out);
	}

	/* (non-Javadoc)
	 * @see coldfusion.document.spi.DocumentProperties#getFormat()
	 */
	@Override
	public String getFormat()
	{
		return FORMAT;
	}

	/**
	 * @param userPassword the userPassword to set
	 */
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * @param ownerPassword the ownerPassword to set
	 */
	public void setOwnerPassword(String ownerPassword) {
		this.ownerPassword = ownerPassword;
	}

	/**
	 * @param preference the preference to set
	 */
	public void setPreference(PdfViewerPreferences preference) {
		this.preference = preference;
	}

	/**
	 * @param pdfPermissions the pdfPermissions to set
	 */
	public void setPdfPermission(PdfPermissions pdfPermissions) {
		this.pdfPermissions = pdfPermissions;
	}
	
	public void setFontMapper(FontMapper fontMapper)
	{
		this.fontMapper = fontMapper;
	}

	/**
	 * @return the encryption
	 */
	public String getEncryption() {
		return encryption;
	}

	/**
	 * @param encryption the encryption to set
	 * @throws DocumentException 
	 */
	public void setEncryption(String encryption) 
		throws InvalidEncryptionPermission, DocumentException
	{
		// The value is checked ignoring case. Any other value throws before the field or the
		// writer is changed.
		if(encryption.equalsIgnoreCase(ENCRYPT_128_BIT)
				|| encryption.equalsIgnoreCase(ENCRYPT_40_BIT)
				|| encryption.equalsIgnoreCase(ENCRYPT_NONE)){
			this.encryption = encryption;
		}else{
			throw new IllegalArgumentException(encryption);
		}
		
        // No permissions means zero bits, and a missing password becomes an empty byte array.
        // getBytes uses the platform default charset.
        int pdfPermissionBits = (pdfPermissions == null) ? 0 : pdfPermissions.getPermissionBits();
        byte[] userPwd = (userPassword != null) ? userPassword.getBytes() : new byte[0];
        byte[] ownerPwd = (ownerPassword != null) ? ownerPassword.getBytes() : new byte[0];
        
        
		// "none" matches neither branch, so no encryption is set on the writer.
		if(encryption.equalsIgnoreCase(ENCRYPT_128_BIT)){
			pdfWriter.setEncryption(userPwd, ownerPwd,
					pdfPermissionBits, PdfWriter.STANDARD_ENCRYPTION_128);
		}else if(encryption.equalsIgnoreCase(ENCRYPT_40_BIT)){
			
			// these permissions are rejected with 40-bit encryption
			if((pdfPermissionBits & PdfWriter.ALLOW_FILL_IN) == PdfWriter.ALLOW_FILL_IN
				 || (pdfPermissionBits & PdfWriter.ALLOW_SCREENREADERS) == PdfWriter.ALLOW_SCREENREADERS
				 || (pdfPermissionBits & PdfWriter.ALLOW_ASSEMBLY) == PdfWriter.ALLOW_ASSEMBLY
			        || ((pdfPermissionBits & PdfWriter.ALLOW_DEGRADED_PRINTING) == PdfWriter.ALLOW_DEGRADED_PRINTING
			        &&	(pdfPermissionBits & PdfWriter.ALLOW_PRINTING) != PdfWriter.ALLOW_PRINTING )
					)
			{
				// Example: bits that include ALLOW_DEGRADED_PRINTING but not ALLOW_PRINTING throw
				// here. Degraded printing passes only when full printing is also allowed.
				throw new InvalidEncryptionPermission();
			}
			
			pdfWriter.setEncryption(userPwd, ownerPwd, pdfPermissionBits, PdfWriter.STANDARD_ENCRYPTION_40);
		}
	}

	/* (non-Javadoc)
	 * @see coldfusion.document.spi.DocumentProperties#getWriter()
	 */
	@Override
	public synchronized DocumentWriter getWriter() throws DocumentException {
		// Because of the null check and synchronization, the document is opened once and every
		// call returns the same writer.
		if(writer == null){
			document.open();
			if (preference != null){
				pdfWriter.setViewerPreferences(preference.getPreferences());
			}
			writer = new PdfDocumentWriter(pdfWriter, fontMapper);
		}
		
		return writer;
	}
}
