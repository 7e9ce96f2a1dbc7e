package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTtext;
import coldfusion.compiler.Node;

import java.util.regex.Pattern;

/**
 * An Application.cfc that sets no this.name (in script or with cfset), or an Application.cfm whose
 * cfapplication has no name, leaves the application unnamed.
 */
public final class UnnamedappRule {
    private static final Pattern THIS_NAME = Pattern.compile("(?i)\\bthis\\s*\\.\\s*name\\s*=\\s*[\"'#\\w]");

    private UnnamedappRule() {
    }

    /** True when the Application file's tree gives the application no name. */
    public static boolean validate(Node root) {
        return !names(root);
    }

    private static boolean names(Node node) {
        if (node instanceof ASTtext && THIS_NAME.matcher(((ASTtext) node).getText()).find()) return true;
        if (node instanceof ASTcftag) {
            ASTcftag tag = (ASTcftag) node;
            if (tag.getName().equals("cfapplication") && !tag.getAttributes().getOrDefault("name", "").isBlank()) return true;
            if (tag.getName().equals("cfset") && !tag.getAttributes().getOrDefault("this.name", "").isBlank()) return true;
        }
        for (Node child : node.getChildren()) if (names(child)) return true;
        return false;
    }
}
