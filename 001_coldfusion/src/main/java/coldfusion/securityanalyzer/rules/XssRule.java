/*
 * Reports a text node inside a tag listed for XSS when one of its #…# expressions reads a url or
 * form value without an encodeFor call.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTtext;
import coldfusion.compiler.Node;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static coldfusion.securityanalyzer.SecurityAnalyzerConstants.XSS;
import static coldfusion.securityanalyzer.SecurityAnalyzerConstants.XSSMESSAGE;

/** A #url.…# or #form.…# value written inside cfoutput without an encodeFor… call. */
public final class XssRule {
    private static final Pattern EXPRESSION = Pattern.compile("#([^#]+)#");
    private static final Pattern REQUEST_VALUE = Pattern.compile("(?i)\\b(url|form)\\s*\\.");
    private static final Pattern ENCODED = Pattern.compile("(?i)\\bencodefor\\w*\\s*\\(");

    private XssRule() {
    }

    public static void validate(Node node, CFMLSecurityAnalyzerValidator validator) {
        if (!(node instanceof ASTtext) || !RulesCommon.insideCheckedTag(node, XSS)) return;
        Matcher m = EXPRESSION.matcher(((ASTtext) node).getText());
        while (m.find()) {
            // Both checks look inside a single expression only: #encodeForHTML(url.q)# passes,
            // #url.q# is flagged, and #url.q# placed beside a separately encoded expression is
            // still flagged.
            if (REQUEST_VALUE.matcher(m.group(1)).find() && !ENCODED.matcher(m.group(1)).find()) {
                validator.collectValidationResult(XSS, XSSMESSAGE, null, "error", node);
                // One finding per node is enough, so the scan stops at the first unencoded
                // expression.
                return;
            }
        }
    }
}
