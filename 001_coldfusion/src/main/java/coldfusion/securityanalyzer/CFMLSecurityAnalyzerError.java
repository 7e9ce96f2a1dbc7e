/*
 * Holds one rule finding as a validation exception: the rule name, the file, the severity type and
 * a line span set after construction. It can render itself as JSON for reports and can tell
 * whether it matches an entry of an ignore list.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.validation.CFMLValidationException;

import com.restfb.json.JsonObject;

import java.io.File;

/** One finding of a rule in a file, between two lines. */
public class CFMLSecurityAnalyzerError extends CFMLValidationException {
    private final String ruleName;
    private final File file;
    private final String type;
    private int beginLine;
    private int endLine;

    public CFMLSecurityAnalyzerError(String ruleName, String message, File file, String type) {
        super(message);
        this.ruleName = ruleName;
        this.file = file;
        this.type = type;
    }

    /**
     * The lines stay 0 until this is called; the validator sets them from the node right after
     * construction.
     */
    public void setLineNumbers(int beginLine, int endLine) {
        this.beginLine = beginLine;
        this.endLine = endLine;
    }

    /** True when other is the same rule in the same file and lines. */
    boolean sameFinding(CFMLSecurityAnalyzerError other) {
        // Rule names compare without case and files by absolute path, so a relative and an
        // absolute path to the same file still match.
        return ruleName.equalsIgnoreCase(other.ruleName) && file.getAbsolutePath().equals(other.file.getAbsolutePath())
                && beginLine == other.beginLine && endLine == other.endLine;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.put("name", ruleName);
        json.put("type", type);
        json.put("message", getMessage());
        json.put("path", file.getAbsolutePath());
        json.put("filename", file.getName());
        json.put("beginline", beginLine);
        json.put("endline", endLine);
        return json;
    }
}
