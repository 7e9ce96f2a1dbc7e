package coldfusion.centralconfig.client;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static coldfusion.centralconfig.client.CentralConfigClientConstants.*;

/**
 * This node's central config state: the central config server (CCS) that manages it, the secret
 * key they share, this node's own address and cluster, and what the CCS may change. It is kept in
 * ccs.properties of the runtime's lib directory, read on each use and written on each change;
 * whether the CCS is up is known only while the server runs.
 */
public final class CentralConfigClientUtil {
    /** The settings files the CCS may reload on this node. */
    private static final List<String> CCS_MODULES = Arrays.asList("neo-ai.xml", "neo-solr.xml", "neo-graphing.xml",
            "neo-logging.xml", "neo-runtime.xml", "neo-watch.xml", "neo-clientstore.xml", "neo-event.xml", "neo-mail.xml",
            "neo-metric.xml", "neo-jaxrs.xml", "neo-websocket.xml", "neo-document.xml", "neo-datasource.xml",
            "neo-drivers.xml", "neo-nosql-datasource.xml", "neo-xmlrpc.xml", "neo-cloud-config.xml",
            "neo-cloudcredential.xml", "neo-debug.xml", "neo-monitoring.xml", "neo-archivedeploy.xml", "neo-security.xml",
            "neo-saml.xml", "license.properties", "neo_updates.xml", "neo-graphql-config.xml", "graphql_serviceconfig.pom");

    /**
     * Starts true and is never stored in ccs.properties, so every start treats the CCS as up until
     * told otherwise. It is volatile so a status set on one thread is seen by request threads.
     */
    private static volatile boolean ccsServerUp = true;

    private CentralConfigClientUtil() {
    }

    private static File file() {
        // The lib directory is asked for on every call, so reads and writes always go to the
        // runtime's current lib directory.
        return new File(ServiceFactory.getRuntimeService().getLibDir(), CCS_PROPERTIES_FILE);
    }

    private static synchronized Properties read() {
        Properties properties = new Properties();
        // A missing file reads as empty, so every getter returns its default.
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                properties.load(in);
            } catch (IOException e) {
                // A file that exists but cannot be read fails the caller, not just the lookup.
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    private static String get(String key, String defaultValue) {
        // Each lookup reads the whole file again, so a change made to it outside the runtime shows
        // up on the next call.
        return read().getProperty(key, defaultValue);
    }

    /**
     * Holds the class lock across the read and the write, so two changes cannot overwrite each
     * other. value must not be null: the equals call throws NullPointerException.
     */
    private static synchronized void set(String key, String value) {
        Properties properties = read();
        // An unchanged value skips the write, so repeated init calls leave the file alone.
        if (value.equals(properties.getProperty(key))) return;
        properties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file())) {
            // store rewrites every key along with a comment and timestamp header, not just the one
            // changed.
            properties.store(out, "central config client");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null when no key has been stored.
     */
    public static String getSecretKey() {
        return get(CCS_SECRET_KEY, null);
    }

    /**
     * Empty, not null, when no server is named.
     */
    public static String getServer() {
        return get(CCS_SERVER, "");
    }

    /**
     * Two separate writes, server first. If the second fails, the server is stored but
     * isPeerConfigured stays false.
     */
    public static void setServer(String server) {
        set(CCS_SERVER, server);
        set(CCS_PEER_CONFIGURED, "true");
    }

    /**
     * A null port is stored as empty text, because set rejects null.
     */
    public static void setPort(String port) {
        set(CCS_PORT, port == null ? "" : port);
    }

    public static String getCcsServerProtocol() {
        return get(CCS_SERVER_PROTOCOL, "http");
    }

    public static void setCcsServerProtocol(String protocol) {
        set(CCS_SERVER_PROTOCOL, protocol);
    }

    /** True once a CCS server has been named for this node. */
    public static boolean isPeerConfigured() {
        // Needs both the flag and a non-blank server. A flag left over with a blank server counts
        // as not configured.
        return Boolean.parseBoolean(get(CCS_PEER_CONFIGURED, "false")) && !getServer().isBlank();
    }

    /** A node without a peer may be claimed by the CCS server that adds it. */
    public static boolean isPeerBootstrapAllowed() {
        // Once a server is named, no other CCS can claim the node through this check.
        return !isPeerConfigured();
    }

    public static boolean isEnabled() {
        // Any stored value other than "true" (case ignored) reads as disabled.
        return Boolean.parseBoolean(get(CCS_ENABLED, "false"));
    }

    /** "true" or "false". */
    public static void setEnabled(String enabled) {
        set(CCS_ENABLED, String.valueOf(Boolean.parseBoolean(enabled)));
    }

    public static String getEnv() {
        return get(CCS_ENV, DEFAULT_ENVIRONMENT);
    }

    public static String getClusterName() {
        return get(CCS_CLUSTER_NAME, DEFAULT_CLUSTER_NAME);
    }

    /** The settings version this node loads; LATEST_VERSION ("-1") follows the newest. */
    public static String getCurrentVersion() {
        return get(CCS_CURRENT_VERSION, LATEST_VERSION);
    }

    public static String getLoadVersionFrom() {
        return get(CCS_LOAD_VERSION_FROM, LATEST_VERSION);
    }

    /**
     * Stored as decimal text, e.g. 8500 becomes "8500".
     */
    public static void initHostport(int port) {
        set(HOST_PORT, String.valueOf(port));
    }

    /** Records the name the CCS knows this node by, when one is given. */
    public static void initHostname(String hostname) {
        if (hostname != null && !hostname.isBlank()) set(HOST_NAME, hostname);
    }

    /**
     * context must not be null.
     */
    public static void initContext(String context) {
        set(CONTEXT, context);
    }

    /**
     * Kept only in memory, never written to the file.
     */
    public static void setCCSServerStatus(boolean up) {
        ccsServerUp = up;
    }

    /** True when this node takes part in central config and its CCS server is up. */
    public static boolean isCCSAvailaible() {
        // Both must hold. A disabled node reports unavailable even while its CCS is up.
        return isEnabled() && ccsServerUp;
    }

    public static boolean isModuleAllowedInCCS(String module) {
        // Exact, case-sensitive match of the file name, e.g. "neo-mail.xml" but not
        // "NEO-MAIL.XML".
        return CCS_MODULES.contains(module);
    }

    /** True when the module is among the comma-separated excludefiles. */
    public static boolean excludeFile(String module) {
        // Entries are trimmed and compared ignoring case, so "neo-mail.xml, NEO-DEBUG.xml"
        // excludes neo-debug.xml. An unset value splits to one empty entry, which matches only an
        // empty name.
        for (String excluded : get(EXCLUDE_FILES, "").split(",")) {
            if (excluded.trim().equalsIgnoreCase(module)) return true;
        }
        return false;
    }

    /** Restarts the server's services, each reading its settings again. */
    public static void restartServer() {
        CentralConfigRefreshServlet.reloadAllModules();
    }
}
