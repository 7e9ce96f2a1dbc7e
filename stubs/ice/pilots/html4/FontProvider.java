package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Stand-in for the font interface of the HTML renderer that draws documents, which cannot be had
 * here: the four members the runtime's font provider implements.
 */
public interface FontProvider {
    Font getFont(String family, int style, int size);

    String[] getFontFamilies();

    boolean isFamilySupported(String family);

    FontMetrics getFontMetrics(Font font);
}
