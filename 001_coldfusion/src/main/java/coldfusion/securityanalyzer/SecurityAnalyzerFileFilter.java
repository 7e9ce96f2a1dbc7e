/*
 * Lets a directory walk descend into every directory and keep only files ending in .cfm, .cfml or
 * .cfc, in any letter case.
 */
package coldfusion.securityanalyzer;

import java.io.File;
import java.io.FileFilter;

/** Directories and page files (.cfm, .cfml, .cfc). */
public class SecurityAnalyzerFileFilter implements FileFilter {
    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        return file.isDirectory() || name.endsWith(".cfm") || name.endsWith(".cfml") || name.endsWith(".cfc");
    }
}
