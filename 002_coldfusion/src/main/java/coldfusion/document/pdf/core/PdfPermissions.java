/*
 * Turns a list of permission names into the OR of PdfWriter's permission bits for encryption.
 */
package coldfusion.document.pdf.core;

import com.lowagie.text.pdf.PdfWriter;

import java.util.Map;
import java.util.TreeMap;

/** What readers of an encrypted PDF may do, from a comma-separated list such as "AllowPrinting,AllowCopy". */
public class PdfPermissions {
    /**
     * Case-insensitive, so allowcopy and AllowCopy map to the same bit.
     */
    private static final Map<String, Integer> BITS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        BITS.put("AllowPrinting", PdfWriter.ALLOW_PRINTING);
        BITS.put("AllowModifyContents", PdfWriter.ALLOW_MODIFY_CONTENTS);
        BITS.put("AllowCopy", PdfWriter.ALLOW_COPY);
        BITS.put("AllowModifyAnnotations", PdfWriter.ALLOW_MODIFY_ANNOTATIONS);
        BITS.put("AllowFillIn", PdfWriter.ALLOW_FILL_IN);
        BITS.put("AllowScreenReaders", PdfWriter.ALLOW_SCREENREADERS);
        BITS.put("AllowAssembly", PdfWriter.ALLOW_ASSEMBLY);
        BITS.put("AllowDegradedPrinting", PdfWriter.ALLOW_DEGRADED_PRINTING);
    }

    private int bits;

    public PdfPermissions(String permissions) {
        // E.g. AllowPrinting, AllowCopy with a trailing comma trims each name, skips the blank
        // last entry and ORs two bits. An empty string gives 0, and an unknown name throws
        // IllegalArgumentException carrying that name.
        for (String name : permissions.split(",")) {
            if (name.isBlank()) continue;
            Integer bit = BITS.get(name.trim());
            if (bit == null) throw new IllegalArgumentException(name.trim());
            bits |= bit;
        }
    }

    public int getPermissionBits() {
        return bits;
    }
}
