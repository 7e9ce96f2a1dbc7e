/*
 * Walks each parsed file's tree, hands every node to whichever of the XSS and SQL injection rules
 * the scan's config enables, and keeps their findings except those on the ignore list. Worker
 * threads share one instance, so findings and the invalid, unparseable and out-of-memory-skipped
 * file lists live in thread-safe collections. Each thread's file root sits in a thread local that
 * must be set before a walk, so findings reported without a node can still be placed. The
 * last-serialized counters are volatile numbers that callers read and set.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.Node;
import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.securityanalyzer.rules.RulesCommon;
import coldfusion.securityanalyzer.rules.SqlInjectionRule;
import coldfusion.securityanalyzer.rules.XssRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a scan's enabled rules over each parsed file and gathers what they find, and the files that
 * could not be scanned. One validator serves all worker threads of a scan.
 */
public class CFMLSecurityAnalyzerValidator implements JJTreeVisitor {
    /**
     * Per thread, because each worker walks its own file; it stands in for the node when a rule
     * reports without one.
     */
    private static final ThreadLocal<Node> currentFileRoot = new ThreadLocal<>();

    private final SecurityAnalyzerConfig config;
    private final List<CFMLSecurityAnalyzerError> ignores;
    /**
     * Synchronized because rules on several threads add findings at once; iterating the returned
     * list still needs the list's own lock.
     */
    private final List<CFMLValidationException> results = Collections.synchronizedList(new ArrayList<>());
    private final Collection<String> invalidFiles = ConcurrentHashMap.newKeySet();
    private final Map<String, String> cannotParseFiles = new ConcurrentHashMap<>();
    private final Collection<String> oomSkippedFiles = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that a flag or count set on one thread is seen by the workers on other threads.
     */
    private volatile boolean testing;
    private volatile int lastSerializedErrorCount;
    private volatile int lastSerializedInvalidFileCount;
    private volatile int lastSerializedCannotParseFileCount;
    private volatile int lastSerializedOomFileCount;

    public CFMLSecurityAnalyzerValidator(SecurityAnalyzerConfig config, List<CFMLSecurityAnalyzerError> ignores) {
        this.config = config;
        this.ignores = ignores;
    }

    /** Walks the tree depth first, giving each node to the enabled rules while the analysis budget lasts. */
    public Object visit(Node node, Object data) {
        // Each visit takes one unit of the thread's budget. Once the budget is spent, this node
        // and its subtree are skipped, and so is every later visit until resetAnalysisBudget runs.
        // After a reset to 200000, a 250000-node walk checks only its first 200000 visits.
        if (!RulesCommon.useAnalysisBudget()) return null;
        if (applyRule(SecurityAnalyzerConstants.XSS)) XssRule.validate(node, this);
        if (applyRule(SecurityAnalyzerConstants.SQLINJECTION)) SqlInjectionRule.validate(node, this);
        // The children are walked only after both rules have seen the parent, in the order
        // getChildren gives them.
        for (Node child : node.getChildren()) visit(child, data);
        return null;
    }

    public static void setCurrentFileRoot(Node root) {
        currentFileRoot.set(root);
    }

    public static void clearCurrentFileRoot() {
        currentFileRoot.remove();
    }

    /** With testing on, findings on the ignore list are reported too. */
    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public boolean applyRule(String rule) {
        // A rule runs only when its exact name is in the config's set, since String equality is
        // case-sensitive.
        return config.getRuleslist().contains(rule);
    }

    /**
     * Records a finding of rule at node (or, without one, the file being walked), unless the
     * ignore list names it.
     */
    public void collectValidationResult(String rule, String message, Object detail, String severity, Node node) {
        // A null node falls back to this thread's file root, so the finding takes the root's
        // source path and lines.
        Node at = node != null ? node : currentFileRoot.get();
        CFMLSecurityAnalyzerError error = new CFMLSecurityAnalyzerError(rule, message, new File(at.getSourcePath()), severity);
        error.setLineNumbers(at.getBeginLine(), at.getEndLine());
        // sameFinding matches rule name ignoring case, absolute path, and begin and end lines;
        // with testing on, matched findings are kept anyway.
        if (!testing && ignores.stream().anyMatch(error::sameFinding)) return;
        results.add(error);
    }

    public List<CFMLValidationException> getValidationResult() {
        return results;
    }

    public int getLastSerializedErrorCount() {
        return lastSerializedErrorCount;
    }

    public void setLastSerializedErrorCount(int count) {
        lastSerializedErrorCount = count;
    }

    public int getLastSerializedInvalidFileCount() {
        return lastSerializedInvalidFileCount;
    }

    public void setLastSerializedInvalidFileCount(int count) {
        lastSerializedInvalidFileCount = count;
    }

    public int getLastSerializedCannotParseFileCount() {
        return lastSerializedCannotParseFileCount;
    }

    public void setLastSerializedCannotParseFileCount(int count) {
        lastSerializedCannotParseFileCount = count;
    }

    public int getLastSerializedOomFileCount() {
        return lastSerializedOomFileCount;
    }

    public void setLastSerializedOomFileCount(int count) {
        lastSerializedOomFileCount = count;
    }

    public Collection<String> getInvalidFiles() {
        return invalidFiles;
    }

    public Map<String, String> getCannotParseFiles() {
        return cannotParseFiles;
    }

    public Collection<String> getOomSkippedFiles() {
        return oomSkippedFiles;
    }

    /**
     * Adding the same path twice keeps one entry.
     */
    public void collectInvalidFiles(String path) {
        invalidFiles.add(path);
    }

    /**
     * A second reason for the same path replaces the first.
     */
    public void collectCannotparseFiles(String path, String reason) {
        cannotParseFiles.put(path, reason);
    }

    public void collectOomSkippedFile(String path) {
        oomSkippedFiles.add(path);
    }
}
