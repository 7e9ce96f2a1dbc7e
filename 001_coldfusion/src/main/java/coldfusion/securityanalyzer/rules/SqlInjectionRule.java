/*
 * Flags a text node inside a tag that tags.json lists for SQL injection when its text holds a #…#
 * expression, and reports it as an error.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTtext;
import coldfusion.compiler.Node;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;

import java.util.regex.Pattern;

import static coldfusion.securityanalyzer.SecurityAnalyzerConstants.SQLINJECTION;
import static coldfusion.securityanalyzer.SecurityAnalyzerConstants.SQLINJECTIONMESSAGE;

/** A #…# value in the SQL text of cfquery; values passed with cfqueryparam are attributes, not text. */
public final class SqlInjectionRule {
    /**
     * At least one non-# character must sit between the marks, so an escaped ## alone does not
     * match; in "WHERE id = #url.id#" it finds #url.id#.
     */
    private static final Pattern EXPRESSION = Pattern.compile("#[^#]+#");

    private SqlInjectionRule() {
    }

    public static void validate(Node node, CFMLSecurityAnalyzerValidator validator) {
        if (node instanceof ASTtext && RulesCommon.insideCheckedTag(node, SQLINJECTION)
                && EXPRESSION.matcher(((ASTtext) node).getText()).find()) {
            validator.collectValidationResult(SQLINJECTION, SQLINJECTIONMESSAGE, null, "error", node);
        }
    }
}
