package coldfusion.securityanalyzer;

import java.util.Set;
import java.util.concurrent.ExecutorService;

/** One security analyzer command and, for a scan, what to scan and how. */
public class SecurityAnalyzerConfig {
    private String command;
    private String path;
    private int id;
    private boolean recurse;
    private int threadcount;
    private boolean testing;
    private Set<String> ruleslist;
    private ExecutorService executerService;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /** The paths to scan, separated by ';'. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    /** The worker threads asked for; 0 lets the analyzer choose. */
    public int getThreadcount() {
        return threadcount;
    }

    public void setThreadcount(int threadcount) {
        this.threadcount = threadcount;
    }

    /** True when findings that the rules' ignore list names are kept anyway. */
    public boolean isTesting() {
        return testing;
    }

    /** The names of the rules to apply. */
    public Set<String> getRuleslist() {
        return ruleslist;
    }

    public void setRuleslist(Set<String> ruleslist) {
        this.ruleslist = ruleslist;
    }

    public ExecutorService getExecuterService() {
        return executerService;
    }

    public void setExecuterService(ExecutorService executerService) {
        this.executerService = executerService;
    }
}
