/*
 * String names shared by the central config client: request parameter names, action values,
 * property keys, file names and JSON keys. The refresh servlet reads its request parameters by
 * these names, matches its action parameter against these values, and writes its metadata and
 * error JSON under these keys.
 */
package coldfusion.centralconfig.client;

public class CentralConfigClientConstants
{
    /**
     * Keys under which doGet's metadata action writes this node's state. CCS_ENABLED and ENABLED
     * hold the same string, as do CCS_ENV and ENVIRONMENT, so either constant names the same key.
     */
    public static final String CCS_ENABLED = "enabled";
    public static final String CCS_SERVER = "server";
    /**
     * Request parameter for the CCS server's protocol. An add-node request may leave it out or
     * empty, and once a peer is configured it must match the stored protocol, ignoring case.
     */
    public static final String CCS_SERVER_PROTOCOL = "protocol";
    public static final String CCS_SERVER_SSL_ENABLED = "sslenabled";
    public static final String CCS_PORT = "port";
    public static final String URL_HTTP = "http://";
    public static final String URL_HTTPS = "https://";
    public static final String CONTEXT = "context";
    public static final String CCS_JEE_CONTEXT = "jeecontext";
    public static final String CCS_ENV = "environment";
    public static final String CCS_CLUSTER_NAME = "clustername";
    public static final String HOST_NAME = "hostname";
    public static final String HOST_PORT = "hostport";
    public static final String EXCLUDE_FILES = "excludefiles";
    
    public static final String PRODUCTION = "Production";
    public static final String DEPLOYMENT_TYPE="DEPLOYMENT_TYPE";
    public static final String DEFAULT_CLUSTER_NAME = "_CF_DEFAULT";
    public static final String CCS_PROPERTIES_FILE = "ccs.properties";
    public static final String CCS_SERVER_NODES_FILE = "nodes.properties";
    public static final String CCS_CURRENT_VERSION = "currentversion";
    public static final String CCS_LOAD_VERSION_FROM = "loadversionfrom";
    public static final String CCS_SECRET_KEY = "ccssecretkey";
    public static final String CCS_SECRET_KEY_FINGERPRINT = "ccssecretkeyfingerprint";
    public static final String CCS_PEER_CONFIGURED = "ccspeerconfigured";
    /**
     * Request parameter that doPost parses as an int and compares with ServiceBase.serverId; a
     * match makes doPost stop, so a node ignores calls that carry its own id.
     */
    public static final String SERVER_ID = "serverid";
    public static final String CCS_LOAD_ENV_FROM = "loadenvfrom";
    public static final String NO_CONTENT_CHANGE = "-2";
    public static final String DEFAULT_ENVIRONMENT = "development";
    /**
     * doNeoAction reloads a module only when CentralConfigClientUtil.getCurrentVersion() equals
     * this string exactly.
     */
    public static final String LATEST_VERSION = "-1";
	public static final String NODES = "nodes";
	/**
	 * Request parameter whose value selects the branch in doGet and the cache to clear in doPost;
	 * values are matched with case-sensitive equals.
	 */
	public static final String ACTION = "action";
	public static final String METADATA = "metadata";
	public static final String SECRET_KEY = "secretkey";
	public static final String CURRENTVERSION = "currentversion";
	public static final String ENVIRONMENT= "environment";
	public static final String ENABLED = "enabled";
	/**
	 * Action values handled by doGet. DELETE_NODE takes the same path as DISABLE_NODE and only
	 * passes DISABLE_NODE_COMMAND to setEnabled.
	 */
	public static final String DISABLE_NODE = "disable";
    public static final String ENABLE_NODE = "enable";
    public static final String RESTART_NODE = "restart";
    public static final String DELETE_NODE = "delete";
    public static final String ADD_NODE = "add";
	public static final String RELOADALL = "reloadall";
	public static final String CCS_SERVLET_CONTEXT = "centralconfigservlet";
	/**
	 * Value of the error field in every rejection body the servlet writes, including
	 * source-address and protocol rejections, not only a wrong key.
	 */
	public static final String INVALID_KEY = "invalidkey";
	public static final String NOT_REGISTERED = "notregistered";
	public static final String UNKNOWNHOST_EXCEPTION = "unknownhost";
	public static final String ERROR = "error";
	public static final String VALIDATE_KEY = "vaidatekey";
	public static final String CCS_UP = "ccsup";
	public static final String CCS_DOWN = "ccsdown";
	public static final String NODES_ADDRESS_DELIMITER = "$";
	public static final String FILE_CHANGED_BY_CF_INDICATOR = "0000";
	public static final String CAR_MIGRATION_STARTED = "carmigrationstarted";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String OLDVALUE = "oldvalue";
	public static final String USERNAME = "username";
	public static final String FILENAME = "filename";
	public static final String DELETE_ACTION = "DELETION";
	public static final String ADD_ACTION = "ADDITION";
	public static final String COPY_CONTENT = "copy";
	public static final String CLEARTRUSTEDCACHE_ACTION = "cleartrustedcache";
	public static final String CLEARQUERYCACHE_ACTION = "clearquerycache";
	public static final String CLEARCOMPONENTCACHE_ACTION = "clearcomponentcache";
	public static final String CLEARFOLDERCACHE_ACTION = "clearfoldercache";
	public static final String UPDATERESTPATH_ACTION = "updaterestpath";
	/**
	 * Carries the folder passed to clearTemplateFolderFromCache for the clearfoldercache action; a
	 * missing parameter passes null.
	 */
	public static final String PARAM1 = "param1";
	public static final String CHANGES = "changes";
	public static final String TIMESTAMP = "timestamp";
	public static final String LOGLEVEL = "loglevel";
	public static final String ERROR_LOG = "error";
	public static final String DEBUG_LOG = "debug";
	public static final String AUDIT_LOG = "audit";	
	
	public static final String ENVIRONMENTS = "environments";
	/**
	 * String arguments to setEnabled: DISABLE_NODE and DELETE_NODE pass "false", while ENABLE_NODE
	 * and ADD_NODE pass "true".
	 */
	public static final String DISABLE_NODE_COMMAND = "false";
	public static final String ENABLE_NODE_COMMAND = "true";
	public static final String ENABLE_NODE_AND_PUSH_COMMAND = "push";
	
	public static final String NODESHEALTHCHECKINTERVAL = "nodeshealthcheckinterval";
	
	public static final String CFSETUP_INDICATOR = "cfsetup_";
}
