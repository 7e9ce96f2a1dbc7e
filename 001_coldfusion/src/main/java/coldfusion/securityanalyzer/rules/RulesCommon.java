package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.Node;
import coldfusion.util.BOMReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static coldfusion.securityanalyzer.SecurityAnalyzerConstants.staticTagVariablesMap;

/** What the rules share: the files' encodings, the scan's Application files, and each thread's analysis budget. */
public final class RulesCommon {
    /** Nodes a rule pass may look at in one file. */
    private static final int ANALYSIS_BUDGET = 200000;
    private static final Pattern PAGE_ENCODING = Pattern.compile("(?i)<cfprocessingdirective[^>]*pageencoding\\s*=\\s*[\"']([^\"']+)");
    private static final Map<String, String> encodings = new ConcurrentHashMap<>();
    private static final Map<String, String> applicationFiles = new ConcurrentHashMap<>();
    private static final ThreadLocal<int[]> budget = ThreadLocal.withInitial(() -> new int[] { ANALYSIS_BUDGET });

    private RulesCommon() {
    }

    /** The file's encoding from its byte order mark or its cfprocessingdirective; null for the default. */
    public static String getEncodingForFile(String path) throws IOException {
        String known = encodings.get(path);
        if (known != null) return known.isEmpty() ? null : known;
        byte[] bytes = Files.readAllBytes(Path.of(path));
        String encoding = new BOMReader(new ByteArrayInputStream(bytes)).getEncoding();
        if (encoding == null) {
            Matcher m = PAGE_ENCODING.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            if (m.find()) encoding = m.group(1);
        }
        encodings.put(path, encoding == null ? "" : encoding);
        return encoding;
    }

    /** Records, for each directory walked, its own Application file or else its nearest parent's. */
    public static void buildApplicationCfcIndex(Set<String> dirs, Map<String, String> found) {
        Map<String, String> index = new HashMap<>();
        for (String dir : dirs) {
            for (Path p = Path.of(dir); p != null; p = p.getParent()) {
                String app = found.get(p.toString());
                if (app != null) {
                    index.put(dir, app);
                    break;
                }
            }
        }
        applicationFiles.putAll(index);
    }

    /** The Application file that governs the directory, among those the scan walked; null when none. */
    public static String getApplicationFile(String dir) {
        return applicationFiles.get(dir);
    }

    public static void resetAnalysisBudget() {
        budget.get()[0] = ANALYSIS_BUDGET;
    }

    /** Takes one node from the thread's budget; false once it is spent. */
    public static boolean useAnalysisBudget() {
        return budget.get()[0]-- > 0;
    }

    /** True when the node lies inside a tag that tags.json (statictagvariables) lists for the rule. */
    static boolean insideCheckedTag(Node node, String rule) {
        for (Node p = node.getParent(); p != null; p = p.getParent()) {
            if (p instanceof ASTcftag && staticTagVariablesMap.getOrDefault(rule, java.util.List.of()).contains(((ASTcftag) p).getName())) {
                return true;
            }
        }
        return false;
    }

    public static void clearNodeCaches() {
        budget.remove();
    }

    public static void resetVariables() {
        encodings.clear();
    }

    public static void clearAllCaches() {
        encodings.clear();
        applicationFiles.clear();
    }
}
