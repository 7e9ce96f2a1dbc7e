/*
 * Runs Security Analyzer commands over RDS. The first meta string of a request picks scan, status,
 * result, clean or cancel; doProcess builds a config, calls scan(), and returns the resulting
 * JsonObject as the response. A scan first walks the requested roots to list CFML files in a scan
 * record kept in SCANS. It then parses each file to an AST and runs it through a single shared
 * CFMLSecurityAnalyzerValidator, on a per-scan pool of ExecuteFile tasks (or inline for a single
 * file). Workers update the record under its own monitor, while SCAN_VISITED_FILES, SCAN_EXECUTORS
 * and SCAN_CANCELLED track the same id. Clients poll status until the percentage reaches 100, then
 * fetch result, which a hand-written writer serializes to UTF-8 bytes.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.ASTstart;
import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.RdsServlet;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.security.AuthorizedUser;
import coldfusion.securityanalyzer.rules.RulesCommon;
import coldfusion.securityanalyzer.rules.UnnamedappRule;
import coldfusion.server.ServiceFactory;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclass of RdsServlet whose processCmd override, at the end of the class, routes every request
 * into doProcess.
 */
public class SecurityAnalyzerServlet extends RdsServlet
{
	private ServletContext application;

    /**
     * Static and shared by all threads: createNeoTranslator replaces it on each scan command, and
     * both validateUnnamedApprule and walkThroughNode read it to turn files into ASTs.
     */
    private static NeoTranslator translator = null;

    // Only one SA scan at a time.
    private static final Semaphore SCAN_GATE =
            new Semaphore(1, true);

    /**
     * Filled by readRulesConfigFile with each rule's trimmed, lower-cased name mapped to its
     * "severity". Both locale files write into this one map, so whichever file is parsed last sets
     * a shared name's value.
     */
    public static final Map<String, Integer> PRIORITYMAP = new ConcurrentHashMap<String, Integer>();

    public static final Map<String, String> TYPEMAP = new ConcurrentHashMap<String, String>();

    // The rules of the request this thread serves, read in its response's locale.
    private final ThreadLocal<JsonArray> rules = new ThreadLocal<JsonArray>();

    /**
     * Holds the parsed "security" array for each locale key. Once a key is present, its rules file
     * is not read again for the life of the class.
     */
    private static final Map<String, JsonArray> cachedRules = new ConcurrentHashMap<String, JsonArray>(); // by "default" or "ja"

    /**
     * Set by init to the instance the container initialises.
     */
    static SecurityAnalyzerServlet securityAnalyzerServlet;

    /**
     * validate reports the unnamed-application finding only when this is true and
     * unnamedApplicationNode is set; validateUnnamedApprule assigns it only the value true.
     */
    public static boolean isUnnamed = true;

    /**
     * AST of the Application file that UnnamedappRule flagged. validate reports it once and then
     * sets it back to null, so the same node is not reported for a later scan.
     */
    static Node unnamedApplicationNode = null;

    /**
     * Scan id mapped to the live scan record. The scan command creates a record and workers update
     * it while holding its monitor. The record is removed by result, clean, cancel, or by the
     * cleanup task after five idle minutes.
     */
    private static Map<Integer, JsonObject> SCANS = new ConcurrentHashMap<Integer, JsonObject>();

    // Thread-safe tracking of visited files per scan.
    private static final Map<Integer, Set<String>> SCAN_VISITED_FILES = new ConcurrentHashMap<Integer, Set<String>>();

    // Thread-safe registry of executor services per scan
    private static final Map<Integer, ExecutorService> SCAN_EXECUTORS = new ConcurrentHashMap<Integer, ExecutorService>();

    // Tracks which scans have been cancelled. Checked by worker threads
    // at the start of run() so they can skip work and drain the queue quickly.
    private static final Map<Integer, Boolean> SCAN_CANCELLED = new ConcurrentHashMap<Integer, Boolean>();

    // If heap remaining is below this fraction, the scan auto-cancels with an
    // OOM error and the partial results retained.
    private static final double MIN_FREE_HEAP_FRACTION = 0.08;

    // Start ID from 0. Result ID is starting from 1
    private static Integer UNIQUEID = 0;

    /**
     * Single-thread scheduler, created once per class by initCleanupService, that runs
     * cleanupThread.
     */
    private static ScheduledExecutorService cleanupService = null;

    /**
     * Single-thread scheduler, created once per class by initStatucheckerService, that runs
     * statusCheckerThread.
     */
    private static ScheduledExecutorService statusCheckerService = null;

    /**
     * The string constants below are key names used in the scan record and in the JSON the client
     * receives, so renaming one changes that JSON.
     */
    private final String FILESVISITEDCOUNT = "filesvisitedcount";

    private final String FILESSCANNEDCOUNT = "filesscannedcount";

    private final String FILESNOTSCANNEDCOUNT = "filesnotscannedcount";

    /**
     * Built only by scannedFilesFilter when results are fetched: one entry per file, with result
     * "vulnerable" or "ok".
     */
    private final String FILESSCANNEDLIST = "filesscanned";

    private final String LASTUPDATED = "lastupdated";

    private final String TOTALFILES = "totalfiles";

    /**
     * Absolute paths collected by countFiles. They stay in the record for matching at result time
     * and are removed before the result is returned.
     */
    private final String FILES = "files";

    private final String ID = "id";

    /**
     * Stored by status, result and clean requests as visited times 100 divided by total;
     * statusCheckerThread reads the stored value.
     */
    private final String PERCENTAGE = "percentage";

    private final String CANCEL = "cancel";

    private final String CLEAN = "clean";
    
    private final String RESULT = "result";

    private final String SCAN = "scan";

    /**
     * Rebuilt in full by createResultary each time, from the validator's syntax-error,
     * cannot-parse and out-of-memory file collections.
     */
    private final String FILESNOTSCANNEDLIST = "filesnotscanned";

    private final String FILESNOTSCANNEDOOMCOUNT = "filesnotscannedoomcount";

    private final String FILESNOTSCANNEDSUMMARY = "filesnotscannedsummary";

    private final String REASON = "reason";

    /**
     * Carries the same text as FILESNOTSCANNEDSUMMARY.
     */
    private final String HEAPADVICE = "heapadvice";
    // Reason recorded for files skipped because of low memory.
    private static final String OOM_REASON = "OutOfMemory";

    // Keep idle Security Analyzer worker threads from outliving the scan.
    private static final long THREAD_KEEP_ALIVE_SECONDS = 60L;

    /**
     * Wraps the config for RdsServlet, registers this instance statically, starts both scheduled
     * tasks and loads tags.json. loadConfigFile returns early if the tag map is already filled, so
     * a second init does not reparse the file.
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(new ServletConfigWrapper(config));
        securityAnalyzerServlet = this;
        initCleanupService();
        initStatucheckerService();
        loadConfigFile();
    }

    /**
     * Runs one command and returns the JSON text to send. It returns null for result, because that
     * command attaches the serialized bytes to the response itself; processCmd adds metadata only
     * for non-null strings. Failures become an error object with status "error".
     */
    protected String doProcess(final RdsRequest rdreq, RdsResponse rdresp)
    {
        String command = null;
        String path = null;
        Integer scanId = null;

        // The HTTP response is used only for headers, content type and locale; the body goes out
        // through RDS metadata.
        HttpServletResponse resp = rdresp.getHttpServletResponse();

        // This runs before any command is parsed so that "rules" is set when getEnabledRules
        // builds the scan config and when sendResult attaches the rule descriptions.
        readRulesConfigFile(resp);

        try
		{
            // Throws a RuntimeException for an unknown command, a missing or nonexistent scan
            // path, or a bad recurse value. The generic catch below turns that exception into an
            // error response.
            SecurityAnalyzerConfig config = createSecurityAnalyzerConfig(rdreq);
            command = config.getCommand();
            path = config.getPath();

            // Only the scan command takes the gate
            boolean holdsScanGate = false;
            // The gate is taken before any executor or scan id exists, so a rejected second scan
            // leaves no state behind. tryAcquire does not block: the caller gets the in-progress
            // error at once.
            if ("scan".equalsIgnoreCase(command))
            {
                if (!SCAN_GATE.tryAcquire())
                {
                    JsonObject obj = sendError("Another scan is already in progress. Please wait for it to complete and try again.", resp);
                    return obj.toString();
                }
                holdsScanGate = true;
            }

            try
            {
                // Creates a pool only for the scan command; all other commands leave the config
                // without one.
                initExecutorService(config);

                // Builds a fresh translator only for scan; other commands reuse whatever
                // translator the last scan left.
                createNeoTranslator(config);

                // Empty list handed to the validator for this request.
                List<CFMLSecurityAnalyzerError> ignores = new ArrayList<CFMLSecurityAnalyzerError>();

                // For scan this returns a small object carrying only the new id. For cancel it
                // returns an empty object. For the other commands it returns the live record, or
                // null when the id is not in SCANS.
                JsonObject result = scan(config, ignores);
                // Read after scan() because the scan command assigns a fresh id to the config
                // inside that call.
                scanId = config.getId();

                // Clears the rule module's shared variables and the cached dummy FusionContext
                // after each command, before the response is built.
                reset();
                // Null only from status, result or clean for an id that is not in SCANS, for
                // example one already fetched, cleaned, cancelled or expired by the cleanup task.
                if(result == null)
                {
                    JsonObject obj = sendError("Scan not found or was cancelled", resp);
                    return obj.toString();
                } 
                // Marks the object as a success. For result, it also attaches the rule
                // descriptions and any heap advice.
                sendResult(result, resp, config);
                // The record is serialized straight to bytes and then dropped from SCANS, so
                // asking again for the same id's result gets "Scan not found". Rule caches are
                // also cleared once results are out.
                if("result".equals(command))
                {
                    byte[] jsonBytes;
                    // Workers update the record while holding this same monitor, so the serializer
                    // never sees an entry half-written.
                    synchronized (result)
                    {
                        jsonBytes = serializeJsonToBytes(result);
                    }
                    SCANS.remove(config.getId());
                    rdresp.addMetaData(jsonBytes);
                    RulesCommon.clearAllCaches();
                    return null;
                }
                String r;
                // Locked for the same reason as the result serialization: a running scan may still
                // be writing to this record.
                synchronized (result)
                {
                    r = result.toString();
                }
                if(null == r)
                {
                    SecurityAnalyzerUtils.logException(new RuntimeException(), "error"); 
                    JsonObject obj = sendError("Server side exception", resp);
                    return obj.toString();
                }
                return r;
            }
            finally
            {
                // Releases the scan gate. If a pool is registered for this scan, release waits on
                // a background thread, so this request returns the id at once while the gate stays
                // held until the scan drains.
                if (holdsScanGate)
                {
                    // scanId stays null when scan() threw. Only validate registers an executor, so
                    // a single-file scan, which parses inline, has none and the gate is released
                    // at once.
                    final ExecutorService scanEs = (scanId != null)
                            ? SCAN_EXECUTORS.get(scanId) : null;

                    if (scanEs != null)
                    {
                        // validate has already called shutdown on the pool, so awaitTermination
                        // returns once the queued files finish. After two hours the pool is
                        // stopped by force, and the finally block frees the gate in every outcome,
                        // including interruption.
                        Thread gateReleaser = new Thread(() -> {
                            try
                            {
                                if (!scanEs.awaitTermination(2, TimeUnit.HOURS))
                                {
                                    // shutdownNow drops the queued tasks and interrupts the
                                    // running ones.
                                    scanEs.shutdownNow();
                                }
                            }
                            catch (InterruptedException ie)
                            {
                                scanEs.shutdownNow();
                            }
                            finally
                            {
                                SCAN_GATE.release();
                            }
                        }, "SA-gate-releaser");

                        // Daemon thread, so a long wait here does not keep the JVM from exiting.
                        gateReleaser.setDaemon(true);
                        gateReleaser.start();
                    }
                    else
                    {
                        // No pool to wait for, so the gate is freed right away.
                        SCAN_GATE.release();
                    }
                }
            }

        }
        catch (OutOfMemoryError oom)
        {
            // Cancel the scan or drop the rule caches to free heap.
            try
            {
                // scanId is set only after scan() returns, so an OutOfMemoryError raised while
                // building or serializing a known scan cancels it. Any earlier one, such as during
                // file counting, only drops the rule caches.
                if (scanId != null)
                {
                    cancelScan(scanId);
                }
                else
                {
                    RulesCommon.clearAllCaches();
                }
                // Logged before building the error object, so the cause is recorded even if the
                // allocation below fails.
                CFLogs.APPLICATION_LOG.error(
                    "Security Analyzer: OutOfMemoryError during result "
                  + "serialization/sending");
                JsonObject obj = sendError(
                    "Security Analyzer ran out of memory while preparing "
                  + "scan results. Please increase the JVM maximum heap size "
                  + "(-Xmx) in jvm.config and retry.", resp);
                return obj.toString();
            }
            catch (Throwable ignored)
            {
                // Literal JSON, used when even building the error object failed; it needs no
                // JsonObject to be created.
                return "{\"status\":\"error\",\"errormessage\":\"OutOfMemoryError\"}";
            }
        }
        catch (Exception e)
        {
            // The exception message becomes the client's "errormessage".
            SecurityAnalyzerUtils.logException(e, "error");        
            JsonObject obj = sendError(e.getMessage(), resp);
            return obj.toString();
        }
    }

    /**
     * Worker threads per available processor when no thread count is given.
     */
    private final int THREAD_MULTIPLIER = 3;

    /**
     * Heap budget per worker, 30 MiB; for example, 600 MiB of free heap allows 20 workers.
     */
    private static final long HEAP_PER_THREAD = 30L * 1024L * 1024L;

    /**
     * Lower bound on the automatic thread count; an explicit count from the request skips this
     * floor.
     */
    private static final int MIN_THREADS = 2;

    /**
     * Upper bound for both the automatic and the explicit thread count.
     */
    private static final int MAX_THREADS = 30;

    /**
     * Only the scan command gets a pool; it is stored on the config, where validate and execute
     * find it.
     */
    private void initExecutorService(SecurityAnalyzerConfig config)
    {
        String cmd = config.getCommand();
        if(!"scan".equalsIgnoreCase(cmd))
            return;
        ExecutorService executorService = createExecutorService(config);

        config.setExecuterService(executorService);
    }
    /* Cleanup obsolete scan objects */
    private void initCleanupService()
    {
        // Check, lock, then check again, so concurrent inits create at most one scheduler per
        // class.
        if(cleanupService == null)
        {
            synchronized (SecurityAnalyzerServlet.class)
            {
                if(cleanupService == null)
                    cleanupService = Executors.newSingleThreadScheduledExecutor();
                
                // First run after 300 seconds, then every 300 seconds.
                cleanupService.scheduleAtFixedRate(cleanupThread, 300, 300, TimeUnit.SECONDS);      
            }
        }

    }

    private void initStatucheckerService()
    {
        if(statusCheckerService == null)
        {
            synchronized (SecurityAnalyzerServlet.class)
            {
                if(statusCheckerService == null)
                    statusCheckerService = Executors.newSingleThreadScheduledExecutor();
                
                // First run at once, then every 60 seconds.
                statusCheckerService.scheduleAtFixedRate(statusCheckerThread, 0, 60, TimeUnit.SECONDS);      
            }
        }

    }

    /**
     * Drops every scan whose record has not changed for more than 300000 ms (five minutes). This
     * covers finished scans whose results were never fetched. It removes all four id-keyed entries
     * and stops the pool if it is still running. Removing entries while iterating is allowed
     * because ConcurrentHashMap iterators are weakly consistent.
     */
    Runnable cleanupThread = new Runnable()
    {

        @Override
        public void run()
        {
            for (Map.Entry<Integer, JsonObject> scan : SCANS.entrySet())
            {
                int id = scan.getKey();
                JsonObject scanobj = scan.getValue();
                long current = System.currentTimeMillis();
                /* Remove scan objects if last updated is more than 5 mins */
                if((current - scanobj.getLong(LASTUPDATED)) > 300000)
                {
                    // After this, status or result for that id gets "Scan not found"; for example,
                    // a scan last updated at 0 s and checked at 301 s is removed.
                    SCANS.remove(id);
                    SCAN_VISITED_FILES.remove(id);
                    SCAN_CANCELLED.remove(id);
                    ExecutorService es = SCAN_EXECUTORS.remove(id);
                    if (es != null && !es.isTerminated())
                    {
                        es.shutdownNow();
                    }
                }
            }
        }
        
    };
    
    /**
     * Marks a started scan as complete when its record has gone quiet. For example, with
     * totalfiles 200, visited 150, a stored percentage of 75 and 61 s without change, visited is
     * set to 200, so the next status poll computes 100. A scan whose stored percentage is still 0
     * is left alone.
     */
    Runnable statusCheckerThread = new Runnable()
    {

        @Override
        public void run()
        {
            for (Map.Entry<Integer, JsonObject> scan : SCANS.entrySet())
            {
                JsonObject scanobj = scan.getValue();
                long current = System.currentTimeMillis();
                /* Make filesvisitedcount=totalfiles if it is not updated for more than 1 min */
                if(((current - scanobj.getLong(LASTUPDATED)) > 60000) && scanobj.getInt(PERCENTAGE) > 0)
                {
                    // Only the count is changed; LASTUPDATED keeps its old value, so the cleanup
                    // task's five-minute timer goes on running.
                    scanobj.put(FILESVISITEDCOUNT, scanobj.get(TOTALFILES));
                }
            }
        }
        
    };
    /** Perform scan */
    private JsonObject scan(SecurityAnalyzerConfig config, List<CFMLSecurityAnalyzerError> ignores) throws Exception
    {
        // For scan this id is replaced by a new one. For the other commands it is the id parsed
        // from the request.
        int id = config.getId();
        JsonObject scan = new JsonObject();
        String cmd = config.getCommand();

        // Scan branch: list the files, publish the record, then validate inline or queue the files
        // on the pool.
        if(SCAN.equals(cmd))
        {
            // Class lock around the counter, so two requests never get the same id; the first scan
            // is 1.
            synchronized (SecurityAnalyzerServlet.class)
            {
                id = ++UNIQUEID;
            }
            scan.put(ID, id);
            config.setId(id);
            scan.put(FILESVISITEDCOUNT,0);
            /* List of all files to scan; filled by countFiles and used later for the result */
            scan.put(FILES, new ArrayList());
            // Start the scan with a clean slate so heap held by a
            // previous scan is reclaimed before we begin.
            RulesCommon.clearAllCaches();
            // Only a hint to the JVM: the caches were just dropped, so a collection now may return
            // their heap before parsing begins.
            System.gc();
            // Adds each new absolute path to FILES and returns how many were added. As a side step
            // it builds the Application.cfc index in RulesCommon.
            long filescount = countFiles(config.getPath(), config.isRecurse(), scan);
            scan.put(TOTALFILES, filescount);
            scan.put(PERCENTAGE,0);
            scan.put(LASTUPDATED, System.currentTimeMillis());
            // Published only after counting, with percentage 0 and LASTUPDATED set to now; the
            // cleanup and status timers count from this point.
            SCANS.put(id, scan);

            String path = config.getPath();

            // One validator serves every file and thread of this scan and keeps adding findings,
            // which createResultary copies into the record bit by bit.
            final JJTreeVisitor validator = new CFMLSecurityAnalyzerValidator(config, ignores);

            JsonArray allFiles = (JsonArray) scan.get(FILES);
            // Exactly one file is parsed on the request thread, so the request returns only after
            // it is done. This path registers no pool and skips the unnamed-application check.
            // Zero files go to validate, which queues nothing and shuts the pool down.
            if(allFiles.length() == 1)
                walkThroughNode(new File(allFiles.getString(0)), validator, config);
            else
                validate(config, allFiles, path, validator);

            // The reply carries only the id; the full record stays in SCANS, where the workers
            // keep updating it.
            scan = new JsonObject();
            scan.put(ID, id);
        }
        else if (CANCEL.equals(config.getCommand()))
        {
            // Stops the scan, then deletes its record and markers at once. Later status or result
            // calls for this id get "Scan not found", and the reply is an empty success object.
            int cancelId = config.getId();
            cancelScan(cancelId);
            SCANS.remove(cancelId);
            SCAN_VISITED_FILES.remove(cancelId);
            SCAN_CANCELLED.remove(cancelId);
        }
        else
        {
            // status, result and clean all share this branch; each reads the live record.
            scan = SCANS.get(id);
            if(scan != null)
            {
                // Stays 100 when totalfiles is 0, so an empty scan reads as finished.
                int perc = 100;
                int tf = scan.getInt(TOTALFILES),
                fs = scan.getInt(FILESVISITEDCOUNT);
                long lu = scan.getLong(LASTUPDATED);
                // Integer division truncates: with 200 total and 37 visited it gives 3700 / 200 =
                // 18, and 100 is reached only when visited is at least total.
                if(tf > 0)
                    perc = ((fs*100)/tf);
                
                scan.put(ID, id);
                scan.put(PERCENTAGE, perc);
                // Fetched before clean can remove it, for the queue length below.
                ExecutorService es = SCAN_EXECUTORS.get(id);
                // clean acts only on a finished scan: it wipes all id-keyed state and returns an
                // empty object. Below 100 the record is left in place and returned as it is.
                if(perc == 100 && CLEAN.equals(config.getCommand()))
                {
                    SCANS.remove(id);
                    SCAN_VISITED_FILES.remove(id);
                    SCAN_EXECUTORS.remove(id);
                    SCAN_CANCELLED.remove(id);
                    RulesCommon.clearAllCaches();
                    scan = new JsonObject();
                }
                // status answers with a compact copy of the record, not the record itself.
                if("status".equals(cmd))
                {
                    scan = new JsonObject();
                    scan.put(ID, id);
                    scan.put(PERCENTAGE, perc);
                    scan.put(TOTALFILES, tf);
                    scan.put(FILESVISITEDCOUNT, fs);
                    scan.put(LASTUPDATED, lu);
                    int totalUnscanned = 0;
                    if(SCANS.get(id).has(FILESNOTSCANNEDLIST))
                    {
                        JsonArray filesNotScanned = SCANS.get(id).getJsonArray(FILESNOTSCANNEDLIST);
                        totalUnscanned = filesNotScanned.length();
                        // Counts entries whose reason is the out-of-memory reason; heap advice is
                        // added only when there is at least one.
                        int outOfMemoryCount = countOutOfMemorySkipped(filesNotScanned);
                        if (outOfMemoryCount > 0)
                        {
                            String heapAdvice = buildHeapAdviceMessage(outOfMemoryCount, totalUnscanned);
                            scan.put(FILESNOTSCANNEDOOMCOUNT, outOfMemoryCount);
                            scan.put(FILESNOTSCANNEDSUMMARY, heapAdvice);
                            scan.put(HEAPADVICE, heapAdvice);
                        }
                    }
                    /* Files remaining due to cancelled scan = totalFiles - visitedFiles */
                    if(isScanCancelled(id))
                    {
                        // cancelScan set visited to total, so the percentage reads 100. This adds
                        // the files no worker reached: for example, 100 total with 40 in the
                        // visited set adds 60.
                        Set<String> visited = SCAN_VISITED_FILES.getOrDefault(id, Collections.emptySet());
                        totalUnscanned += Math.max(0, tf - visited.size());
                    }
                    scan.put(FILESNOTSCANNEDCOUNT, totalUnscanned);
                    // Queue length is reported only while no progress has been recorded yet.
                    if(perc == 0)
                    {
                        // Counts the queued tasks ahead of the first one that carries this scan's
                        // id.
                        scan.put("queuelength", getQueueLength(es,  id));
                    }

                }

                // result builds the per-file list and drops FILES to shrink the payload. doProcess
                // removes the record itself after serializing it.
                if(RESULT.equals(cmd))
                {
                    scannedFilesFilter(scan,  id);
                    /* No need to send the files In result back to UI */
                    scan.remove(FILES);
                    // Wipe all ID-keyed maps so nothing persists for this scan
                    SCAN_VISITED_FILES.remove(id);
                    SCAN_EXECUTORS.remove(id);
                    SCAN_CANCELLED.remove(id);
                }
            }           
        }

        return scan;
    }

    /** Cancel an in-progress scan: stop its executor, drop caches and mark all files visited */
    private void cancelScan(int scanId)
    {
        // Marked first, so any task that starts from now on skips its file before the pool is
        // stopped.
        SCAN_CANCELLED.put(scanId, Boolean.TRUE);
        
        // Removed from the registry; shutdownNow then discards queued tasks and interrupts running
        // ones.
        ExecutorService es = SCAN_EXECUTORS.remove(scanId);
        if (es != null)
        {
            es.shutdownNow();
        }

        // Drop the rule-side caches.
        RulesCommon.clearAllCaches();

        // Setting visited to total makes the next status poll report 100, so a polling client
        // moves on to fetch results.
        JsonObject scan = SCANS.get(scanId);
        if (scan != null)
        {
            synchronized (scan)
            {
                scan.put(FILESVISITEDCOUNT, scan.get(TOTALFILES));
                scan.put(LASTUPDATED, System.currentTimeMillis());
            }
        }
    }

    /**
     * Records an out-of-memory failure as one more entry in the record's "errors" array, built
     * with the same fields as the validator's findings, under the record's monitor.
     */
    private void addOomErrorToScan(int scanId, File filepath, String message)
    {
        JsonObject scan = SCANS.get(scanId);
        if (scan == null)
        {
            // The record is already gone, for example after a cancel, so there is nowhere to
            // record the error.
            return;
        }
        synchronized (scan)
        {
            JsonArray errors;
            if (scan.has("errors"))
            {
                errors = scan.getJsonArray("errors");
            }
            else
            {
                errors = new JsonArray();
                scan.put("errors", errors);
            }
            JsonObject oomError = new JsonObject();
            oomError.put("name", "OutOfMemoryError");
            oomError.put("type", "error");
            oomError.put("message", message);
            oomError.put("path", filepath.getAbsolutePath());
            oomError.put("filename", filepath.getName());
            errors.put(oomError);
            // Refreshing the timestamp keeps the cleanup task from expiring the record meanwhile.
            scan.put(LASTUPDATED, System.currentTimeMillis());
        }
    }

     /**True if scan has been cancelled */
    static boolean isScanCancelled(int scanId)
    {
        // An id with no entry counts as not cancelled; entries are removed on cancel, clean,
        // result and expiry.
        return Boolean.TRUE.equals(SCAN_CANCELLED.get(scanId));
    }

    /**
     * Builds the per-file outcome list. Any path named in "errors" is "vulnerable", listed once
     * however many findings it has. A listed file that was visited, has no findings and is not in
     * filesnotscanned is "ok". A file in none of these sets counts as never visited. Example:
     * files A, B, C, D; two findings in A; B a syntax error; C clean; D never reached after a
     * cancel. That gives A vulnerable and C ok, two scanned, and two not scanned (B plus D).
     */
    private void scannedFilesFilter(JsonObject scan, int scanId)
    {
        JsonArray resultary = new JsonArray();
        if(scan.has("errors"))
        {
            resultary = scan.getJsonArray("errors");
        }
        /* Traverse over the filesscanned */
        JsonArray filesResult = new JsonArray();
        scan.put(FILESSCANNEDLIST, filesResult);
        Set<String> vulnerableFiles = new HashSet<String>();
        for (int i=0; i<resultary.length(); i++) 
        {
            JsonObject jobj = resultary.getJsonObject(i);
            String filename = jobj.getString("path");
            // Set.add returns false for a path already seen, which keeps a file with several
            // findings to one entry.
            if (vulnerableFiles.add(filename))
            {
                JsonObject sobj = new JsonObject();
                sobj.put("filename", filename);
                sobj.put("result", "vulnerable");
                filesResult.put(sobj);
            }
        }

        /* Add filesnotscanned with reasons (from parse failures, OOM skips) */
        JsonArray filesnotscanned = new JsonArray();
        if(scan.has(FILESNOTSCANNEDLIST))
        {
            filesnotscanned = scan.getJsonArray(FILESNOTSCANNEDLIST);
        }
        // Looked up by filename, the same absolute-path form that FILES holds.
        Set<String> notScannedSet = new HashSet<String>();
        for (int j = 0; j < filesnotscanned.length(); j++)
        {
            notScannedSet.add(filesnotscanned.getJsonObject(j).getString("filename"));
        }

        /* A file is "ok" when it was visited, has no vulnerability, and was
           not skipped due to parse failure/OOM. Files never visited due to cancellation
           are counted as not-scanned, not silently dropped. */
        Set<String> visitedSet = SCAN_VISITED_FILES.getOrDefault(scanId, Collections.emptySet());
        // Files dropped by a cancel, neither visited nor recorded anywhere else.
        int neverVisitedCount = 0;
        JsonArray allFiles = scan.getJsonArray(FILES);
        for (int i = 0; i < allFiles.length(); i++)
        {
            String filename = allFiles.getString(i);
            // A file is "ok" only when it was visited, had no finding and did not fail to parse.
            if (!notScannedSet.contains(filename) && !vulnerableFiles.contains(filename) && visitedSet.contains(filename))
            {
                JsonObject sobj = new JsonObject();
                sobj.put("filename", filename);
                sobj.put("result", "ok");
                filesResult.put(sobj);
            }
            else if (!visitedSet.contains(filename) && !vulnerableFiles.contains(filename) && !notScannedSet.contains(filename))
            {
                neverVisitedCount++;
            }
        }

        // Not-scanned total: the recorded failures plus the files never visited.
        int totalUnscanned = filesnotscanned.length() + neverVisitedCount;
        scan.put(FILESNOTSCANNEDCOUNT, totalUnscanned);
        // Counts both "vulnerable" and "ok" entries.
        scan.put(FILESSCANNEDCOUNT, filesResult.length());

    }
    /* Count total files needs to be scanned based on recurse flag */
	private long countFiles(String path, boolean recurse, JsonObject scan)
    {
        // Seeds a set from the existing FILES, so a path reached from two ";"-separated roots,
        // such as a directory and its own subdirectory, is added only once. The count returned
        // covers only the new paths.
        JsonArray allFiles = (JsonArray) scan.get(FILES);
        Set<String> fileSet = new HashSet<String>();
        for (int i = 0; i < allFiles.length(); i++)
        {
            fileSet.add(allFiles.getString(i));
        }
        int initialSize = fileSet.size();
        
        // With depth 1 only the direct entries of a root are visited. Its subdirectories are then
        // passed to visitFile, not opened, and are skipped because they are not regular files.
        int maxDepth = recurse ? Integer.MAX_VALUE : 1;
        // Collect all directories and their Application.cfc paths during walk
        Set<String> allDirs = new HashSet<String>();
        Map<String, String> dirsWithAppCfc = new HashMap<String, String>();
        // The path may hold several roots joined by ";"; each is walked in turn into the same set.
        for(String ipath: path.split(";"))
        {
            Path start = Path.of(ipath);

            try
            {
                // No FOLLOW_LINKS option is given, so symbolic links to directories are not
                // descended into.
                Files.walkFileTree(start, EnumSet.noneOf(FileVisitOption.class),
                    maxDepth, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        {
                            // Every walked directory is recorded, with or without an Application
                            // file, for the index built after the walk.
                            String dirPath = dir.toAbsolutePath().toString();
                            allDirs.add(dirPath);
                            // Record the directory's Application.cfc
                            Path appCfc = dir.resolve("Application.cfc");
                            // Application.cfc wins; Application.cfm is recorded only when a
                            // directory has no .cfc.
                            if (Files.exists(appCfc))
                            {
                                dirsWithAppCfc.put(dirPath, appCfc.toAbsolutePath().toString());
                            }
                            else
                            {
                                // Also index Application.cfm as fallback
                                Path appCfm = dir.resolve("Application.cfm");
                                if (Files.exists(appCfm))
                                {
                                    dirsWithAppCfc.put(dirPath, appCfm.toAbsolutePath().toString());
                                }
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        {
                            // Only regular files with a CFML extension are collected; directories
                            // seen at the depth limit and other files are ignored.
                            if (attrs.isRegularFile() && isCFFileExtension(file.getFileName().toString()))
                            {
                                String absPath = file.toAbsolutePath().toString();
                                // Added to FILES only when the set did not already hold the path.
                                if(fileSet.add(absPath))
                                    allFiles.put(absPath); 
                            }               
                            return FileVisitResult.CONTINUE;
                        }
                        // Skip unreadable directories/files instead of aborting the whole walk
                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc)
                        {
                            // Returns CONTINUE, so one unreadable entry does not end the walk.
                            return FileVisitResult.CONTINUE;
                        }
                    });
            }
            catch (IOException e)
            {
                // An IOException that still escapes ends the walk of this root only; the next root
                // is still walked.
                SecurityAnalyzerUtils.logException(e, "warning");
            }
        }

        // Pre-build the Application.cfc index from the directories walked
        RulesCommon.buildApplicationCfcIndex(allDirs, dirsWithAppCfc);

        // Number of files this call added, used as the scan's total.
        return (fileSet.size() - initialSize);
    }
    
    /**True only for .cfm/.cfml/.cfc, case-insensitive */
    private static boolean isCFFileExtension(String filename)
    {
        // Takes the text after the last dot, lower-cased independent of locale. "index.CFM"
        // passes, and so does ".cfc" since its dot is at index 0. "Makefile" (no dot) and "page."
        // (trailing dot) fail.
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot == filename.length() - 1)
        {
            return false;
        }
        String ext = filename.substring(dot + 1).toLowerCase(Locale.ROOT);
        return "cfm".equals(ext) || "cfml".equals(ext) || "cfc".equals(ext);
    }
    
	private void createNeoTranslator(SecurityAnalyzerConfig config)
	{
	    // Only scan builds a translator; other commands return without touching it.
	    if (!config.getCommand().equalsIgnoreCase("scan")) {
            return;
        }
        //to create ast
        FusionContext fusionContext = SecurityAnalyzerUtils.getDummyFusionContext(config.getPath());
        // Binds the dummy context to the request thread, which the translator needs while it is
        // created.
        FusionContext.setCurrent(fusionContext);
        try {
            // A new translator replaces the static one for every later parse, including ones on
            // worker threads.
            translator = new NeoTranslator(fusionContext.application);           
        } catch (IOException e) {
            // On failure the static translator keeps its previous value.
            SecurityAnalyzerUtils.logException(e, "error");    
        }
        
	}

    /** Submits every collected file to the scan executor for validation */
    public void validate(SecurityAnalyzerConfig config, JsonArray allFiles, String mainPath, JJTreeVisitor validator) throws ParseException, IOException
    {
        ((CFMLSecurityAnalyzerValidator)validator).setTesting(config.isTesting());
        /* Check for unnamed application before the files are traversed */
        try
		{
            // Runs before any file is queued, so the unnamed-application result is ready to report
            // once for the scan. A failure is logged as a warning and the scan goes on.
            validateUnnamedApprule(mainPath, validator);
        } 
		catch (Exception e)
		{
            SecurityAnalyzerUtils.logException(e, "warning");
        }
        /* Report the unnamed application found by validateUnnamedApprule */
        if(isUnnamed && null != unnamedApplicationNode)
        {
            ((CFMLSecurityAnalyzerValidator) validator).collectValidationResult(
            		"unnamedapp", SecurityAnalyzerConstants.UNNAMEDAPPMESSAGE,null,
                    "warning", unnamedApplicationNode);
            
            unnamedApplicationNode = null;
        }

        // The pool created by initExecutorService for this scan command.
        ExecutorService es = config.getExecuterService();

        // Registering lets cancel, the cleanup task and doProcess's gate releaser find this pool
        // by scan id.
        SCAN_EXECUTORS.put(config.getId(), es);
        
        // Each file becomes one queued ExecuteFile; the unbounded queue accepts them all before
        // any finish.
        for(int i = 0; i < allFiles.length(); i++)
        {
            execute(config, validator, new File(allFiles.getString(i)));
        }

        // shutdown refuses new tasks but lets queued ones run, so the pool terminates once every
        // file is processed; this method does not wait for that.
        es.shutdown();
    }  

    /**Thread count: an explicit user request is honored up to MAX_THREADS; otherwise availableProcessors()*THREAD_MULTIPLIER, capped by heap/HEAP_PER_THREAD and kept within MIN_THREADS..MAX_THREADS.*/
    private ExecutorService createExecutorService(SecurityAnalyzerConfig config)
    {
        // Worked case: 8 processors give 24, and 300 MiB of free heap gives 10, so the pool gets
        // 10 threads. If heap allows only 1, the floor raises it to 2.
        int threads;

        // An explicit count is capped at 30 but not raised to the floor. Zero means automatic. A
        // negative count makes the ThreadPoolExecutor constructor throw IllegalArgumentException,
        // which doProcess reports as an error.
        if (config.getThreadcount() != 0)
        {
            threads = Math.min(config.getThreadcount(), MAX_THREADS);
        }
        else
        {
            int cpuThreads = Runtime.getRuntime().availableProcessors()
                    * THREAD_MULTIPLIER;

            Runtime rt = Runtime.getRuntime();
            // Free heap is the maximum heap minus the heap now in use.
            long availableHeap = rt.maxMemory()
                    - (rt.totalMemory() - rt.freeMemory());
            int memoryThreads = (int)(availableHeap / HEAP_PER_THREAD);

            // Clamped between 2 and 30.
            threads = Math.max(MIN_THREADS,
                    Math.min(Math.min(cpuThreads, memoryThreads), MAX_THREADS));
        }

        final int scanId = config.getId();
        // Numbers the threads of this pool from 1 in their names.
        AtomicInteger threadNum = new AtomicInteger(1);
        // Fixed size, with core equal to maximum, and an unbounded queue, so execute never rejects
        // a task until shutdown.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                threads,
                threads,
                THREAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                r -> {
                    Thread t = new Thread(r, "SA-scan-"
                            + scanId + "-thread-"
                            + threadNum.getAndIncrement());
                    // Daemon workers do not keep the JVM alive.
                    t.setDaemon(true);
                    return t;
                });
        // Lets even core threads end after 60 idle seconds, so an idle pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
    /** Check for an unnamed application, walking up from the given path until an Application.cfc or Application.cfm is found */
    private static void validateUnnamedApprule(String path, JJTreeVisitor validator)
    {
        // Skipped when the "unnamedapp" rule is not enabled for this scan.
        if(!((CFMLSecurityAnalyzerValidator)validator).applyRule("unnamedapp"))
            return;
        // Application.cfc is preferred; the .cfm file is tried only when no .cfc exists in that
        // directory.
        File filepath =  new File(path+File.separator+"Application.cfc");
        /* If it is not cfc then check for cfm */
        if(!(filepath.exists()))
        {
            filepath =  new File(path+File.separator+"Application.cfm");
        }
        boolean isunnamed = true;
        // The path is used as a whole, so a ";"-joined list of roots is checked only if that full
        // string names an existing path.
        if (new File(path).exists())
		{
            /* If application file exists then check the file for unnamed application else
             * go to one level up folder and recurse for Application.cfc */
            if(filepath.exists())
            {
                /* Set dummy fusioncontext. Without this we cannot create node of file */
                FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(filepath.getAbsolutePath()));
                // The node is parsed with the file's own encoding when one is known, and with the
                // default encoding otherwise or if that parse fails.
                try
				{   Node node;
                    String encoding = RulesCommon.getEncodingForFile(filepath.getAbsolutePath());
                    if (encoding != null)
                    {
                        try
                        {
                            node = translator.translateToASTNode(filepath.getAbsolutePath(), encoding);
                        }
                        catch (Exception e)
                        {
                            // Fallback to default encoding on failure
                            node = translator.translateToASTNode(filepath.getAbsolutePath());
                        }
                    }
                    else
                    {
                        node = translator.translateToASTNode(filepath.getAbsolutePath());
                    }

                    /* Check for applicationname and sessionmanagement attribute in 'this' scope */
                    isunnamed = UnnamedappRule.validate(node);
                    // Only a positive result is stored, so a named application leaves the statics
                    // as they were.
                    if(isunnamed)
                    {
                        isUnnamed = isunnamed;
                        unnamedApplicationNode = node;
                    }
                    // An Application file was found in this directory, so the climb stops whatever
                    // the outcome.
                    return;
                }
                catch (IOException e)
				{
                    // A read or parse failure is logged and the climb stops here.
                    SecurityAnalyzerUtils.logException(e, "warning");
				}
            }
            else
            {
                isunnamed = true;
                // Backslashes become "/" so Windows and Unix paths split the same way.
                path =  path.replace("\\", "/");
                
                // Worked example: "C:\app\sub" becomes "C:/app/sub", then "C:/app", then "C:".
                // "C:" splits into one part, so the climb stops there.
                String [] splits = path.split("/");
                /* Already reached root of the path. No further traversing is possible */ 
                if(splits.length < 2)
                {
                    return;
                }

                // Drops the last segment, moving one directory up before checking again.
                path = path.substring(0, path.lastIndexOf("/"));

                /* Tail recursion */
                validateUnnamedApprule(path, validator);
            }

        }
    }
    
    

	private static int filenum = 0;
    /** Get all .cfc and .cfm extension files and validate one by one */
    private void recurseAndValidate(String path, SecurityAnalyzerFileFilter filter, final JJTreeVisitor validator, boolean recurse, final SecurityAnalyzerConfig config)
    {
        File file = new File(path);
        if(file.isFile())
            execute(config, validator, file);

        for (File filepath : file.listFiles(filter))
        {
            if(filepath.isDirectory())
            {
                if(recurse)
                {
                    /* If recurse flag is true then get files inside the directory recursively */ 
                    recurseAndValidate(filepath.getAbsolutePath(), filter, validator, recurse, config);
                }

            }
            else
            {
                execute(config, validator, filepath);
            }
        }
    }

    /**
     * Wraps the file in an ExecuteFile and hands it to this scan's pool; once the pool is shut
     * down, further calls are rejected.
     */
    private void execute(final SecurityAnalyzerConfig config, final JJTreeVisitor validator, final File filepath)
    {
        config.getExecuterService().execute(new ExecuteFile(filepath, validator, config));
    }

    /**Queue position for the given scan. Pass -1 for the full queue plus active threads. */
    private int getQueueLength(ExecutorService service, int currentId)
    {
        // No pool means nothing is queued, for example for a single-file scan or after the pool
        // was removed.
        if(null == service)
        return 0;
        // The cast holds for pools from createExecutorService.
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) service;
        BlockingQueue<Runnable> queue = threadPoolExecutor.getQueue();
    
        int count = 0;
        // Iterates a weakly consistent view of the live queue, so tasks taken while counting may
        // or may not be included.
        for (Runnable runnable : queue)
        {
            ExecuteFile r = (ExecuteFile)runnable;
            int id = r.getConfig().getId();
            if(id == currentId)
                break;
            count++;
        }
        // -1 matches no task id, so the whole queue is counted, plus the threads currently busy.
        if(currentId == -1)
            count += threadPoolExecutor.getActiveCount();
        return count;
    }
    /**
     * One queued unit of work: a single file, together with the scan's shared validator and
     * config.
     */
    class ExecuteFile implements Runnable
    {
        File filepath;

        JJTreeVisitor validator;

        SecurityAnalyzerConfig config;

        public ExecuteFile(File filepath, JJTreeVisitor validator, SecurityAnalyzerConfig config)
        {
            super();
            this.filepath = filepath;
            this.validator = validator;
            this.config = config;
        }

        public File getFilepath()
        {
            return filepath;
        }

        public void setFilepath(File filepath)
        {
            this.filepath = filepath;
        }

        public JJTreeVisitor getValidator()
        {
            return validator;
        }

        public void setValidator(JJTreeVisitor validator)
        {
            this.validator = validator;
        }

        public SecurityAnalyzerConfig getConfig()
        {
            return config;
        }

        public void setConfig(SecurityAnalyzerConfig config)
        {
            this.config = config;
        }

        @Override
        public void run()
        {
            // The config, and so the id, is shared by every task of the scan.
            final int scanId = config.getId();
            try
            {
                /* Fast-drain: if the scan was already cancelled (OOM or user
                   cancel), skip the file without even parsing it. */
                if (isScanCancelled(scanId))
                {
                    // Returns without counting the file as visited, so scannedFilesFilter and
                    // status report it among the files never reached.
                    return;
                }

                // Proactive OOM guard: check free heap before parsing starts.
                // If we're already below the safety floor, stop the scan now,
                // preserve what's been added, and surface an OOM message.
                Runtime rt = Runtime.getRuntime();
                // Example: max 1024 MiB with 960 MiB in use leaves 64 MiB free. The floor is 0.08
                // × 1024 ≈ 82 MiB, so this check fails.
                long freeHeap = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
                long minRequired = (long) (rt.maxMemory() * MIN_FREE_HEAP_FRACTION);
                if (freeHeap < minRequired)
                {
                    // Try one GC hint before giving up on memory headroom.
                    System.gc();
                    // Measured again after the GC hint; only a second failure stops the scan.
                    freeHeap = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
                    if (freeHeap < minRequired)
                    {
                        String oomMessage = "Security Analyzer ran out of memory while scanning file: "
                                + filepath.getName()
                                + ". Please increase the JVM maximum heap size (-Xmx) in jvm.config and retry the scan.";
                        CFLogs.APPLICATION_LOG.error(
                            "Security Analyzer: low heap (" + (freeHeap / (1024*1024)) + "MB free, need "
                          + (minRequired / (1024*1024)) + "MB), stopping scan " + scanId);
                        // Recorded as out-of-memory skipped and counted as visited, before the
                        // scan is cancelled.
                        skipAndCountFile(filepath, validator, config);
                        addOomErrorToScan(scanId, filepath, oomMessage);
                        // Stops the whole pool, so this file's sibling tasks are dropped too.
                        cancelScan(scanId);
                        return;
                    }
                }

                // Normal path: parse, validate, count, then copy any new results into the record.
                walkThroughNode(filepath, validator, config);
            }
            catch (OutOfMemoryError oom)
            {
                // The handling runs inside its own guard, since building the message may itself
                // fail for lack of memory. Swallowing the Throwable keeps the error from escaping
                // run().
                try
                {
                    String oomMessage = "Security Analyzer ran out of memory while scanning file: "
                            + filepath.getName()
                            + ". Please increase the JVM maximum heap size (-Xmx) in jvm.config and retry the scan.";
                    CFLogs.APPLICATION_LOG.error(
                        "Security Analyzer: OOM on file " + filepath.getName()+ ", stopping scan " + scanId);
                    addOomErrorToScan(scanId, filepath, oomMessage);
                    cancelScan(scanId);
                }
                catch (Throwable ignored)
                {
                }
            }
        }
    }

    /* Create result array with errors and exceptions */
    private void createResultary(JJTreeVisitor validator, JsonObject jobj)
    {
        // Called while holding the record's monitor. New findings are appended to "errors" by
        // count, never re-added. "filesnotscanned" is rebuilt from the validator's collections
        // every time.
        CFMLSecurityAnalyzerValidator saValidator = (CFMLSecurityAnalyzerValidator)validator;
        JsonArray resultary;
        // The existing array is reused, so entries added by addOomErrorToScan stay next to the
        // findings.
        if(jobj.has("errors"))
        {
            resultary = jobj.getJsonArray("errors");
        }
        else
        {
            resultary = new JsonArray();
            jobj.put("errors", resultary);
        }

        // Snapshot the delta while holding the lock, then build JsonObjects outside it
        List<CFMLValidationException> allErrors = saValidator.getValidationResult();
        // Findings up to this count are already in the record; only the ones after it are new.
        int lastCount = saValidator.getLastSerializedErrorCount();
        int currentCount = allErrors.size();
        if (currentCount > lastCount)
        {
            List<CFMLValidationException> newErrors;
            // The slice is copied while holding the list's monitor; building the JSON then works
            // on the copy. Example: 12 findings with 9 already written copies indices 9 to 11 and
            // appends 3.
            synchronized (allErrors)
            {
                newErrors = new ArrayList<>(allErrors.subList(lastCount, currentCount));
            }
            for (CFMLValidationException err : newErrors)
            {
                resultary.put(((CFMLSecurityAnalyzerError) err).toJson());
            }
            saValidator.setLastSerializedErrorCount(currentCount);
        }

        // Replaced in full each time, in this order: syntax errors first, then parse failures with
        // their reasons, then out-of-memory skips.
        JsonArray cannotscanfiles = new JsonArray();
        jobj.put("filesnotscanned", cannotscanfiles);
        for (String ifile: saValidator.getInvalidFiles())
        {
            JsonObject j = new JsonObject();
            j.put("filename", ifile);
            j.put(REASON, "Syntax Error");
            cannotscanfiles.put(j);
        }
        // Entries recorded by collectCannotparseFiles carry a specific reason.
        for (java.util.Map.Entry<String, String> entry: saValidator.getCannotParseFiles().entrySet())
        {
            JsonObject j = new JsonObject();
            j.put("filename", entry.getKey());
            j.put(REASON, entry.getValue());
            cannotscanfiles.put(j);
        }
        for (String ifile: saValidator.getOomSkippedFiles())
        {
            JsonObject j = new JsonObject();
            j.put("filename", ifile);
            j.put(REASON, OOM_REASON);
            cannotscanfiles.put(j);
        }

        // Storing the sizes lets walkThroughNode skip this method when none of the collections has
        // grown.
        saValidator.setLastSerializedInvalidFileCount(saValidator.getInvalidFiles().size());
        saValidator.setLastSerializedCannotParseFileCount(saValidator.getCannotParseFiles().size());
        saValidator.setLastSerializedOomFileCount(saValidator.getOomSkippedFiles().size());
    }

    private static String reasonForThrowable(Throwable e)
    {
        // Turns a parse failure into the reason shown to the user. TokenMgrError is matched by its
        // simple class name. For example, a TokenMgrError whose message contains "lexical error"
        // reads "Encrypted or Binary File", and an IllegalStateException reads "Parse Error
        // (IllegalStateException)".
        if (e instanceof OutOfMemoryError)
        {
            return OOM_REASON;
        }
        String className = e.getClass().getSimpleName();
        if ("TokenMgrError".equals(className))
        {
            String msg = e.getMessage();
            if (msg != null && msg.toLowerCase().contains("lexical error"))
            {
                return "Encrypted or Binary File";
            }
            return "Lexical Error - Invalid Token";
        }
        if (e instanceof StackOverflowError)
        {
            return "Deeply Nested Code - Stack Overflow";
        }
        if (e instanceof ParseException)
        {
            return "Syntax Error";
        }
        if (e instanceof UnsupportedEncodingException)
        {
            return "Unsupported Encoding (cfencode)";
        }
        if (e instanceof NullPointerException)
        {
            return "Internal Parser Error";
        }
        return "Parse Error (" + className + ")";
    }
    
	/**
	 * Records a file skipped for lack of memory and counts it as visited, so progress still
	 * advances.
	 */
	private void skipAndCountFile(File filepath, JJTreeVisitor validator, SecurityAnalyzerConfig config)
    {
        ((CFMLSecurityAnalyzerValidator) validator).collectOomSkippedFile(filepath.getAbsolutePath());
        // Without a record only the validator keeps the skip; no progress is counted.
        JsonObject scan = SCANS.get(config.getId());
        if (scan != null)
        {
            // newKeySet gives a concurrent set, since several workers add paths to it at once.
            SCAN_VISITED_FILES.computeIfAbsent(config.getId(), k -> ConcurrentHashMap.newKeySet()).add(filepath.getAbsolutePath());
            synchronized (scan)
            {
                scan.put(FILESVISITEDCOUNT, scan.getInt(FILESVISITEDCOUNT) + 1);
                scan.put(LASTUPDATED, System.currentTimeMillis());
            }
        }
    }

    /**
     * Parses one file, runs the validator over its AST, counts it as visited and copies new
     * results into the record. It does nothing when the record is missing or the scan is
     * cancelled, and the file is then not counted.
     */
    private void walkThroughNode(File filepath, JJTreeVisitor validator, SecurityAnalyzerConfig config)
    {
        final int scanId = config.getId();
        // Captured once; the same object is locked for the counter and results updates below.
        JsonObject scan = SCANS.get(scanId);
        if(null != scan && !isScanCancelled(scanId))
        {
            ASTstart root = null;
            try
            {
                /* Set dummy fusioncontext. Without this we cannot create node of file */
                FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(filepath.getAbsolutePath()));
                // With a known encoding, any failure is retried once with the default encoding. If
                // that retry throws ParseException, the catch below tries the default encoding
                // once more.
                String encoding = RulesCommon.getEncodingForFile(filepath.getAbsolutePath());
                if (encoding != null)
                {
                    try
                    {
                        root = translator.translateToASTNode(filepath.getAbsolutePath(), encoding);
                    }
                    catch (Exception encodingEx)
                    {
                        // Fallback to default encoding on parse failure
                        root = translator.translateToASTNode(filepath.getAbsolutePath());
                    }
                }
                else
                {
                    root = translator.translateToASTNode(filepath.getAbsolutePath());
                }
      
                // Cancelled while parsing: returns before validating and counting. The finally
                // block still clears the FusionContext.
                if (isScanCancelled(scanId))
                {
                    return;
                }

                // Expose the file's root node to the rules while it is walked.
                CFMLSecurityAnalyzerValidator.setCurrentFileRoot(root);
                // Fresh analysis budget for each file.
                RulesCommon.resetAnalysisBudget();
                // The file root is cleared even if a rule throws, so the next file on this thread
                // does not see a stale root.
                try
                {
                    root.accept(validator);
                }
                finally
                {
                    CFMLSecurityAnalyzerValidator.clearCurrentFileRoot();
                }
              
                
            }
            catch (ParseException ee)
            {
                // Retries with the default encoding. A second failure records the file as invalid,
                // which createResultary lists with reason "Syntax Error".
                try
                {
                    root = translator.translateToASTNode(filepath.getAbsolutePath());
                    CFMLSecurityAnalyzerValidator.setCurrentFileRoot(root);
                    try { root.accept(validator); } finally { CFMLSecurityAnalyzerValidator.clearCurrentFileRoot(); }
                }
                catch (Exception e)
                {
                    ((CFMLSecurityAnalyzerValidator)validator).collectInvalidFiles(filepath.getAbsolutePath());
                    SecurityAnalyzerUtils.logException(e, "warning");  
                    CFMLSecurityAnalyzerValidator.clearCurrentFileRoot();                   
                }

            }
            catch (Throwable e)
            {
                // Catches Errors as well as exceptions, including StackOverflowError and
                // OutOfMemoryError thrown while parsing. The file is recorded with the reason from
                // reasonForThrowable, and the error does not reach ExecuteFile.
                String reason = reasonForThrowable(e);
                ((CFMLSecurityAnalyzerValidator) validator).collectCannotparseFiles(filepath.getAbsolutePath(), reason);
                SecurityAnalyzerUtils.logException(e, "warning");
                CFMLSecurityAnalyzerValidator.clearCurrentFileRoot();
            }
            finally
            {
                // Pool threads are reused, so the dummy context must not carry over to the next
                // file.
                FusionContext.setCurrent(null);            
            }

            // Reached whatever the parse result was, so files that failed to parse are counted as
            // visited too.
            SCAN_VISITED_FILES.computeIfAbsent(config.getId(), k -> ConcurrentHashMap.newKeySet()).add(filepath.getAbsolutePath());

            // The same monitor doProcess holds while serializing results and that cancelScan uses.
            synchronized (scan)
            {
                scan.put(FILESVISITEDCOUNT, scan.getInt(FILESVISITEDCOUNT) + 1);
                scan.put(LASTUPDATED, System.currentTimeMillis());
            }

            // Skip createResultary if there are no new errors or failures.
            try
            {
                CFMLSecurityAnalyzerValidator saValidator = (CFMLSecurityAnalyzerValidator) validator;
                int errorCount = saValidator.getValidationResult().size();
                int invalidCount = saValidator.getInvalidFiles().size();
                int cannotParseCount = saValidator.getCannotParseFiles().size();
                int oomCount = saValidator.getOomSkippedFiles().size();
                // createResultary runs only when a collection has grown past its last serialized
                // size, which saves rebuilding the JSON after every clean file.
                if (errorCount > saValidator.getLastSerializedErrorCount()
                        || invalidCount > saValidator.getLastSerializedInvalidFileCount()
                        || cannotParseCount > saValidator.getLastSerializedCannotParseFileCount()
                        || oomCount > saValidator.getLastSerializedOomFileCount())
                {
                    synchronized (scan)
                    {
                        createResultary(validator, scan);
                    }
                }

            }
            catch (OutOfMemoryError oom)
            {
                try
                {
                    CFLogs.APPLICATION_LOG.error(
                        "Security Analyzer: OOM during serialization, stopping scan " + scanId);
                    cancelScan(scanId);
                }
                catch (Throwable ignored)
                {
                }
            }
            catch (Exception e)
            {
                // Ignored; runs once per file.
            }

            // Release per-file node caches of the rules.
            RulesCommon.clearNodeCaches();
        }
    }
   

    
    /* Send result to client */
    private void sendResult(JsonObject jobj, HttpServletResponse resp, SecurityAnalyzerConfig config)
    {
        // For status, clean, cancel and scan this only sets headers and status. For result it also
        // attaches the locale's rule descriptions, which doProcess read into the thread-local at
        // the start of the request.
        try
        {
            resp.setHeader("Cache-Control", "no-cache");
            resp.setContentType("application/json");
            // For result this writes into the live record that doProcess serializes next.
            jobj.put("status", "success");
            if(config.getCommand().equals(RESULT)){
                addHeapAdviceIfNeeded(jobj);
                // "rules" holds this request's rules, read in its response's locale.
                jobj.put("errorsdescription", rules.get());
            }
        }
        catch (Exception e)
        {
            // A failure here is only logged; doProcess still sends the object.
            SecurityAnalyzerUtils.logException(e, "error");
        }
    }

    private void addHeapAdviceIfNeeded(JsonObject jobj)
    {
        // No list of files not scanned means there is nothing to advise.
        if (jobj == null || !jobj.has(FILESNOTSCANNEDLIST))
        {
            return;
        }

        JsonArray filesNotScanned = jobj.getJsonArray(FILESNOTSCANNEDLIST);
        int totalUnscanned = filesNotScanned.length();
        int outOfMemoryCount = countOutOfMemorySkipped(filesNotScanned);

        // Heap advice appears only when at least one file was skipped for lack of memory.
        if (outOfMemoryCount == 0)
        {
            return;
        }

        String heapAdvice = buildHeapAdviceMessage(outOfMemoryCount, totalUnscanned);
        jobj.put(FILESNOTSCANNEDOOMCOUNT, outOfMemoryCount);
        jobj.put(FILESNOTSCANNEDSUMMARY, heapAdvice);
        jobj.put(HEAPADVICE, heapAdvice);
        // -1 stands in the log when the object has no id.
        int scanId = jobj.has(ID) ? jobj.getInt(ID) : -1;
        CFLogs.APPLICATION_LOG.error("Security Analyzer: scan " + scanId
                + " completed with " + totalUnscanned
                + " unscanned files; OutOfMemory=" + outOfMemoryCount
                + ". Increase -Xmx in jvm.config and rerun.");
    }

    private int countOutOfMemorySkipped(JsonArray filesNotScanned)
    {
        // Missing reasons read as "" and null entries are skipped; the match ignores case.
        int outOfMemoryCount = 0;
        for (int i = 0; i < filesNotScanned.length(); i++)
        {
            JsonObject entry = filesNotScanned.getJsonObject(i);
            if (entry == null)
            {
                continue;
            }
            String reason = entry.optString(REASON, "");
            if (OOM_REASON.equalsIgnoreCase(reason))
            {
                outOfMemoryCount++;
            }
        }
        return outOfMemoryCount;
    }

    private String buildHeapAdviceMessage(int outOfMemoryCount, int totalUnscanned)
    {
        // Example: 3 out-of-memory files out of 5 unscanned adds "Total unscanned files: 5."; when
        // every unscanned file is out-of-memory, the total is left out.
        String heapAdvice = outOfMemoryCount
                + " files were not scanned due to OutOfMemory. "
                + "Increase JVM heap size (-Xmx) in jvm.config and rerun the scan.";
        if (totalUnscanned > outOfMemoryCount)
        {
            heapAdvice += " Total unscanned files: " + totalUnscanned + ".";
        }
        return heapAdvice;
    }
    /* Create error json */
    private JsonObject sendError(String message, HttpServletResponse resp)
    {
        // Sets the same headers as a success; the returned object goes into the metadata like any
        // other reply.
        resp.setHeader("Cache-Control","no-cache");
        resp.setContentType("application/json");
        JsonObject jobj = new JsonObject();
        jobj.put("status", "error");
        jobj.put("errormessage", message);
        return jobj;
    }

    /* Serialize JSON directly to UTF-8 bytes without building an
       intermediate String via JsonObject.toString(). */
    static byte[] serializeJsonToBytes(JsonObject obj)
    {
        // Buffer starts at 8192 bytes, or 300 bytes per error plus 4096; 1000 errors start it at
        // 304096 bytes, which cuts regrowth. If the estimate cannot be read, the default stays.
        int estimatedSize = 8192;
        if (obj.has("errors"))
        {
            try
            {
                estimatedSize = obj.getJsonArray("errors").length() * 300 + 4096;
            }
            catch (Exception e)
            {
                // use default
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(estimatedSize);
        try
        {
            // The 64 KiB buffer batches the many small writes before they reach the UTF-8 encoder.
            Writer writer = new BufferedWriter(
                new OutputStreamWriter(baos, StandardCharsets.UTF_8), 65536);
            writeJsonObject(writer, obj);
            // Needed: without the flush, buffered characters never reach the byte stream.
            writer.flush();
        }
        catch (IOException e)
        {
            // The writer chain declares IOException, so one is wrapped in an unchecked exception
            // here.
            throw new RuntimeException("Failed to serialize scan result JSON", e);
        }
        return baos.toByteArray();
    }

    static void writeJsonObject(Writer writer, JsonObject obj) throws IOException
    {
        // Keys are written in the order JsonObject.keys() gives, with a comma before each entry
        // except the first.
        writer.write('{');
        boolean first = true;
        Iterator<?> keys = obj.keys();
        while (keys.hasNext())
        {
            String key = (String) keys.next();
            if (!first) writer.write(',');
            first = false;
            writeQuoted(writer, key);
            writer.write(':');
            writeValue(writer, obj.get(key));
        }
        writer.write('}');
    }

    static void writeJsonArray(Writer writer, JsonArray arr) throws IOException
    {
        // Elements are written in index order, each through writeValue.
        writer.write('[');
        int len = arr.length();
        for (int i = 0; i < len; i++)
        {
            if (i > 0) writer.write(',');
            writeValue(writer, arr.get(i));
        }
        writer.write(']');
    }

    static void writeValue(Writer writer, Object value) throws IOException
    {
        // A Java null becomes the JSON literal null.
        if (value == null)
        {
            writer.write("null");
        }
        else if (value instanceof JsonObject)
        {
            writeJsonObject(writer, (JsonObject) value);
        }
        else if (value instanceof JsonArray)
        {
            writeJsonArray(writer, (JsonArray) value);
        }
        else if (value instanceof String)
        {
            writeQuoted(writer, (String) value);
        }
        else if (value instanceof Number)
        {
            // Numbers and booleans use their Java text form, without quotes.
            writer.write(value.toString());
        }
        else if (value instanceof Boolean)
        {
            writer.write(value.toString());
        }
        else
        {
            String s = value.toString();
            // Any other object whose toString() is exactly "null" is written as JSON null. A
            // String holding "null" takes the String branch and stays quoted.
            if ("null".equals(s))
            {
                writer.write("null");
            }
            else
            {
                writeQuoted(writer, s);
            }
        }
    }

    static void writeQuoted(Writer writer, String str) throws IOException
    {
        // Quotes a string and escapes quote, backslash and control characters. Runs of ordinary
        // characters are written in bulk. Example: a"b writes a, then \", then b. All other
        // characters, non-ASCII included, pass through for the UTF-8 writer to encode.
        writer.write('"');
        // Scan-and-skip: write contiguous runs of safe chars bulk,
        // escape only the special characters found along the way.
        int len = str.length();
        // Start of the pending run of characters that need no escaping.
        int safeStart = 0;
        for (int i = 0; i < len; i++)
        {
            char c = str.charAt(i);
            String escape;
            if (c == '"') escape = "\\\"";
            else if (c == '\\') escape = "\\\\";
            else if (c == '\n') escape = "\\n";
            else if (c == '\r') escape = "\\r";
            else if (c == '\t') escape = "\\t";
            else if (c == '\b') escape = "\\b";
            else if (c == '\f') escape = "\\f";
            else if (c < 0x20)
            {
                // Control characters: flush pending safe region, then \\uXXXX
                if (safeStart < i) writer.write(str, safeStart, i - safeStart);
                writer.write("\\u");
                String hex = Integer.toHexString(c);
                for (int p = hex.length(); p < 4; p++) writer.write('0');
                writer.write(hex);
                // Skips past the escaped character, so it is not written again as part of the run.
                safeStart = i + 1;
                continue;
            }
            else continue; // Safe char — keep scanning

            // Flush pending safe region, write escape, continue scanning
            if (safeStart < i) writer.write(str, safeStart, i - safeStart);
            writer.write(escape);
            safeStart = i + 1;
        }
        // Flush remaining safe region
        if (safeStart < len) writer.write(str, safeStart, len - safeStart);
        writer.write('"');
    }

    /** Create configuration for scan action */
    private SecurityAnalyzerConfig createSecurityAnalyzerConfig(RdsRequest rdreq)
	{
        // Meta string 0 is the command, lower-cased with the default locale; the rest depends on
        // the command.
        SecurityAnalyzerConfig config = new SecurityAnalyzerConfig();

        String command = rdreq.getMetaString(0).toLowerCase();
        config.setCommand(command);

        // These commands carry a numeric scan id in meta string 1; a non-numeric id throws
        // NumberFormatException, which doProcess reports as an error.
        if (CANCEL.equals(command) || "status".equals(command) || RESULT.equals(command) || CLEAN.equals(command))
		{
            config.setId(Integer.parseInt(rdreq.getMetaString(1)));
		}
		else if (SCAN.equals(command))
		{
            // The scan path may list several roots separated by ";"; every one must exist, and the
            // error message shows the whole string.
            String path = rdreq.getMetaString(1);
            if(path == null)
                throw new RuntimeException("Invalid file/directory path : "+path);
            
            for(String ipath: path.split(";"))
                if(!(new File(ipath)).exists())
                    throw new RuntimeException("Invalid file/directory path : "+path);

            config.setPath(path);
            // Uses the rules readRulesConfigFile stored for this thread earlier in the request.
            config.setRuleslist(getEnabledRules());
            try
            {
                // Boolean.valueOf yields false for null or any text other than "true" in any case.
                config.setRecurse(Boolean.valueOf(rdreq.getMetaString(2)));
            }
            catch (Exception ex)
            {
                throw new RuntimeException(
                        "Invalid recurse value.It should be third meta param for command scan");
            }
           
            try
            {
              // A missing or non-numeric thread count is ignored, leaving the config's default.
              config.setThreadcount(Integer.valueOf(rdreq.getMetaString(3)));
            }
            catch (Exception e)
            {
                // do nothing
            }
			
		}
        else
		{
			// Any other command fails the request with this message.
			throw new RuntimeException("Invalid command - "+command);
		}
		
		return config;
	}

    /** Reset variables */
    private void reset()
	{
        // Clears the rule module's shared variables and the cached dummy FusionContext.
        RulesCommon.resetVariables();
        SecurityAnalyzerUtils.clearCachedFusionContext();
}
    /** Loads all the variables present in the file specified into a map - dynamicTagVariablesMap*/
    @SuppressWarnings("unchecked")
	private void loadConfigFile()
	{
		// Loaded once per class: a non-empty tag map means tags.json was already parsed.
		if(SecurityAnalyzerConstants.dynamicTagVariablesMap.size()>0)
        {
			return;
        }
        //tags.json holds the dynamic and static tag variables
		String file = "tags.json";
		// Read from the securityanalyzer folder of the runtime's lib directory.
		String fName = ServiceFactory.getRuntimeService().getLibDir() + "/securityanalyzer/" + file;

		InputStream ins = null;
		BufferedReader reader = null;
		String json = "";
        StringBuilder jsonBuilder = new StringBuilder();
		
		try
		{
            // The reader uses the platform default charset.
            ins = new FileInputStream(new File(fName));
            InputStreamReader isr = new InputStreamReader(ins);
            reader = new BufferedReader(isr);
            String line = "";
            while((line = reader.readLine()) != null)
            {
              // Lines are joined without separators, which keeps the JSON valid as long as no
              // string value spans lines.
              jsonBuilder.append(line);
			}
            
		}
		catch(Exception e)
		{
            // A read failure is logged, and parsing goes on with whatever text was read.
            SecurityAnalyzerUtils.logException(e, "error");
        }
		finally
		{
			try
			{
				if(null != reader)
					reader.close();
			}
			catch (IOException e)
			{
				SecurityAnalyzerUtils.logException(e, "error");
			}

        }
        json = jsonBuilder.toString();
       
        //Parsing the json file tags.json
        JsonObject jsondata = new JsonObject(json);
        // Each element maps a tag name to an array of objects, and each key in those objects maps
        // to an array of strings. For example, {"T":[{"k":["v"]}]} yields T → {k → [v]}.
        JsonArray dvary = jsondata.getJsonArray("dynamictagvariables");

        for(int x=0;x<dvary.length();x++){
        	JsonObject j = dvary.getJsonObject(x);
        	Iterator<?> iter = j.keys();
        	while(iter.hasNext()){
        		String next = (String) iter.next();
        		JsonArray innerArray = j.getJsonArray(next);
        		Map<String, List<String>> map = new HashMap<String, List<String>>();
        		for(int y=0;y<innerArray.length();y++){
        			JsonObject innerObject = innerArray.getJsonObject(y);
        			Iterator<?> innerKeys = innerObject.keys();
        			// A new list for each inner object; all keys of that object share it, so it
        			// collects the values of every key in the object.
        			List<String> list = new ArrayList<String>();
            		while(innerKeys.hasNext()){
            			String key = (String) innerKeys.next();
            			JsonArray valueArray = innerObject.getJsonArray(key);
            			for(int z=0;z<valueArray.length();z++)
            			{
            				String value = valueArray.getString(z);
            				list.add(value);
            			}
            			// A key repeated in a later inner object replaces the earlier list.
            			map.put(key, list);
            		}
        		}
        		// A tag listed again later replaces its earlier map.
        		SecurityAnalyzerConstants.dynamicTagVariablesMap.put(next, map);
        	}
        }
        
        // Each element maps a tag name straight to an array of strings, stored as a flat list.
        dvary = jsondata.getJsonArray("statictagvariables");
        for(int x=0;x<dvary.length();x++){
        	JsonObject j = dvary.getJsonObject(x);
        	Iterator<?> iter = j.keys();
        	while(iter.hasNext()){
        		String next = (String) iter.next();
        		JsonArray ij = j.getJsonArray(next);
        		List<String> list = new ArrayList<String>();
        		for(int y=0;y<ij.length();y++){
        			list.add(ij.getString(y));
        		}
        		SecurityAnalyzerConstants.staticTagVariablesMap.put(next, list);
        	}
        }
	}
    /** Loads rules list and its priorities from the JSON file*/
	private void readRulesConfigFile(HttpServletResponse response)
	{
        // Japanese-language responses get codeanalyzerrules_ja.json under the key "ja"; every
        // other or missing locale gets the default file.
        String file = "codeanalyzerrules.json";
        Locale locale = response.getLocale();
        String localeKey = "default";
		if(locale != null && locale.getLanguage().equals(new Locale("ja").getLanguage())) {
			file = "codeanalyzerrules_ja.json";
			localeKey = "ja";
        }

        // Cache parsed rules per locale
        if (cachedRules.containsKey(localeKey))
        {
            // The cached array object is shared by all threads and requests for this locale.
            rules.set(cachedRules.get(localeKey));
            return;
        }

		// Read from the same securityanalyzer lib folder as tags.json.
		String fName = ServiceFactory.getRuntimeService().getLibDir() + "/securityanalyzer/" + file;

		InputStream ins = null;
		BufferedReader reader = null;
		String json = "";
        StringBuilder jsonBuilder = new StringBuilder();

        try
        {
            ins = new FileInputStream(new File(fName));
			InputStreamReader isr = new InputStreamReader(ins);
			reader = new BufferedReader(isr);
			String line = "";
			while((line = reader.readLine()) != null)
			{
			    jsonBuilder.append(line);
			}
            
		}
		catch(Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "error");
		}
		finally
		{
			try
			{
				if(null != reader)
					reader.close();
			}
			catch (IOException e)
			{
				SecurityAnalyzerUtils.logException(e, "error");
			}

		}

        json = jsonBuilder.toString();
        
        
        JsonObject jsondata = new JsonObject(json);
        // The rule list is the "security" array in the first element of "rules".
        rules.set(jsondata.getJsonArray("rules").getJsonObject(0).getJsonArray("security"));
        cachedRules.put(localeKey, rules.get());

        // Severity is indexed by trimmed, lower-cased name; for example, " Foo " is stored as
        // "foo".
        for(int x=0;x<rules.get().length();x++)
        {
            JsonObject j = rules.get().getJsonObject(x);
            String name = j.getString("name");
            if(name != null)
                PRIORITYMAP.put(name.trim().toLowerCase(), j.getInt("severity"));
        }
       
	}
	
    /** Returns rules list which are enabled **/
    public Set<String> getEnabledRules()
	{
        // Builds the set of rule names whose "enabled" flag is true or absent.
        Set<String> enabledRules = new HashSet<String>();

        // Without loaded rules for this thread, the built-in RULESSET is returned instead.
        if (rules.get() == null)
		{
            return SecurityAnalyzerConstants.RULESSET;
        }
        else
        {
            for(int x=0;x<rules.get().length();x++)
            {
                JsonObject j = rules.get().getJsonObject(x);
                String ruleName = j.getString("name");
                boolean isEnabled = j.optBoolean("enabled", true);
                if (isEnabled)
                    enabledRules.add(ruleName);
            }
        }
        return enabledRules;
    }
    /** Loads all the rules into rules list and Ignore annotation into a ignore list */  
    private List<CFMLSecurityAnalyzerError> createIgnoreList()
	{
        String file = "codeanalyzerrules.json";

		String fName = ServiceFactory.getRuntimeService().getLibDir() + "/securityanalyzer/" + file;

		InputStream ins = null;
		BufferedReader reader = null;
		String json = "";

		try
		{
            ins = new FileInputStream(new File(fName));
			InputStreamReader isr = new InputStreamReader(ins);
			reader = new BufferedReader(isr);
			String line = "";
			while((line = reader.readLine()) != null)
			{
				json = json + line;
			}
            
		}
		catch(Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "error");
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
				SecurityAnalyzerUtils.logException(e, "error");
			}

		}

        List<CFMLSecurityAnalyzerError> ignoreList = new ArrayList<CFMLSecurityAnalyzerError>();
        
        JsonObject jsondata = new JsonObject(json);
        rules.set(jsondata.getJsonArray("rules").getJsonObject(0).getJsonArray("security"));
        for(int x=0;x<rules.get().length();x++)
        {
            JsonObject j = rules.get().getJsonObject(x);
            CFMLSecurityAnalyzerError exc = new CFMLSecurityAnalyzerError(j.getString("name"), "", new File(j.getString("file")), j.getString("type"));
            exc.setLineNumbers(Integer.parseInt(j.getString("beginline")), Integer.parseInt(j.getString("endline")));
            ignoreList.add(exc);
        }
        
        return ignoreList;
	}

    @Override
    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user)
            throws ServletException, IOException
    {
        // Entry point that RdsServlet calls for each command. The string from doProcess goes out
        // as metadata; result returns null because it has already attached its bytes.
        try
        {
            String result = doProcess(req, resp);
            if (result != null)
                resp.addMetaData(result);
        }
        catch ( Throwable t )
        {
            // Any Throwable is logged here and not rethrown, so the response carries only what was
            // added before the failure.
            SecurityAnalyzerUtils.logException( t, "error" );
        }
    }
}
