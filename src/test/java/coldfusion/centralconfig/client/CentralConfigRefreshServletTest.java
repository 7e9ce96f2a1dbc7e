/*
 * Drives the central config servlet through HTTP requests against a WebApp started fresh in a temp
 * directory for each test. Requests carry the shared key. The tests edit ccs.properties and
 * neo-runtime.xml on disk, then check how the servlet reacts: reporting metadata, enabling and
 * disabling the node, registering it with a peer, reloading settings, clearing caches and
 * reloading a module. Refused requests answer the invalidkey JSON body, and accepted GET actions
 * answer an empty body.
 */
package coldfusion.centralconfig.client;

import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebApp;
import com.restfb.json.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The central config endpoint of the started web application, called as the CCS peer calls it. */
class CentralConfigRefreshServletTest {
    /**
     * Query-string fragment sent with every request made through get and the posts below.
     */
    private static final String KEY = "secretkey=change-this-shared-secret";
    /**
     * The exact body the servlet answers for any refused request.
     */
    private static final String INVALID = "{\"error\":\"invalidkey\"}";
    @TempDir
    Path dir;
    private WebApp app;

    @BeforeEach
    void start() throws Exception {
        app = new WebApp(dir);
    }

    @AfterEach
    void stop() throws Exception {
        app.stop();
    }

    private String get(String action) throws Exception {
        // Actions go out as GET; extra parameters can follow the action name, joined with &.
        return app.get("/centralconfigservlet?" + KEY + "&action=" + action).body();
    }

    private JsonObject metadata() throws Exception {
        return new JsonObject(get("metadata"));
    }

    private void ccs(String key, String value) throws Exception {
        Path file = dir.resolve("WEB-INF/cfusion/lib/ccs.properties");
        // Multi-line mode replaces the whole key=... line; a key with no such line leaves the file
        // unchanged, and key is used as a regular expression.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
    }

    /** Sets site_wide in neo-runtime.xml, which the runtime service reads when it starts. */
    private void siteWide(String value) throws Exception {
        Path file = dir.resolve("WEB-INF/cfusion/lib/neo-runtime.xml");
        // $1 keeps the entry tag, and its text up to the next < is swapped for the value.
        Files.writeString(file, Files.readString(file).replaceAll("(<entry key=\"site_wide\">)[^<]*", "$1" + value));
    }

    private Object siteWideInUse() {
        // The site_wide value the running runtime service uses, read from its error settings.
        return ServiceFactory.getRuntimeService().getErrors().get("site_wide");
    }

    @Test
    void managesTheNodeByRequestsFromItsPeer() throws Exception {
        JsonObject meta = metadata();
        assertEquals("-1", meta.getString("currentversion"));
        assertTrue(meta.getBoolean("enabled"));
        assertEquals("development", meta.getString("environment"));
        assertEquals("_CF_DEFAULT", meta.getString("clustername"));

        assertEquals("", get("disable"));
        assertFalse(metadata().getBoolean("enabled"));
        // A full stop and start, so the disabled state must be read back from disk.
        app.stop();
        app.start();
        assertFalse(metadata().getBoolean("enabled"), "the state survives a restart");
        get("enable");
        assertTrue(metadata().getBoolean("enabled"));
        get("delete");
        assertFalse(metadata().getBoolean("enabled"));

        // Adding a peer enables the node again and writes the given port into ccs.properties.
        assertEquals("", get("add&server=127.0.0.1&port=7072&hostname=node1"));
        assertTrue(metadata().getBoolean("enabled"));
        assertTrue(Files.readString(dir.resolve("WEB-INF/cfusion/lib/ccs.properties")).contains("port=7072"));
        // A protocol of https is refused, as is a blank server (%20 decodes to a space).
        assertEquals(INVALID, get("add&server=127.0.0.1&port=7072&protocol=https"));
        assertEquals(INVALID, get("add&server=%20&port=7072"));
        // This action name also answers an empty body.
        assertEquals("", get("vaidatekey"));

        siteWide("/site.cfm");
        // reloadall rereads neo-runtime.xml, so the value edited just before is the one in use.
        assertEquals("", get("reloadall"));
        assertEquals("/site.cfm", siteWideInUse());
        siteWide("/restarted.cfm");
        get("restart");
        assertEquals("/restarted.cfm", siteWideInUse());
        assertEquals(ServiceBase.STARTED, ServiceFactory.getDataSourceService().getState());
    }

    @Test
    void onlyTheKeyAndThePeerAreLetIn() throws Exception {
        // Missing, wrong and empty keys are all refused.
        assertEquals(INVALID, app.get("/centralconfigservlet?action=metadata").body());
        assertEquals(INVALID, app.get("/centralconfigservlet?secretkey=wrong&action=metadata").body());
        assertEquals(INVALID, app.get("/centralconfigservlet?secretkey=&action=metadata").body());
        ccs("server", "127.0.0.2");
        assertEquals(INVALID, get("metadata"));
        assertEquals(INVALID, app.post("/centralconfigservlet?" + KEY + "&serverid=1&action=clearquerycache", "").body());
        ccs("ccspeerconfigured", "false");
        // With no peer, a node may be claimed by the server that adds it, and by no other.
        assertEquals(INVALID, get("add&server=127.0.0.2&port=7071"));
        assertEquals("", get("add&server=127.0.0.1&port=7071"));
        assertTrue(metadata().getBoolean("enabled"));
    }

    @Test
    void postsClearCachesAndReloadModules() throws Exception {
        // A serverid other than this node's own; a post carrying the node's own id is checked
        // further down.
        String post = "/centralconfigservlet?" + KEY + "&serverid=" + (ServiceBase.serverId + 1);
        ServiceFactory.getDataSourceService().getQueryCache().put("select 1", "cached");
        // A clearquerycache post must empty the datasource query cache.
        app.post(post + "&action=clearquerycache", "");
        assertTrue(ServiceFactory.getDataSourceService().getQueryCache().isEmpty());

        // With the trusted cache on, a changed page is served from the cache until a clear.
        Path file = dir.resolve("WEB-INF/cfusion/lib/neo-runtime.xml");
        // Turns the trusted cache on and restarts the runtime service so it reads the new setting.
        Files.writeString(file, Files.readString(file).replace("</properties>", "<entry key=\"trustedCache\">true</entry></properties>"));
        ServiceFactory.getRuntimeService().start();
        Files.writeString(dir.resolve("news.cfm"), "old");
        assertEquals("old", app.get("/news.cfm").body());
        Files.writeString(dir.resolve("news.cfm"), "new");
        assertEquals("old", app.get("/news.cfm").body());
        // Clearing a folder that does not hold news.cfm leaves the cached copy in place.
        app.post(post + "&action=clearfoldercache&param1=" + dir.resolve("WEB-INF"), "");
        assertEquals("old", app.get("/news.cfm").body());
        // Clearing the folder that holds the page drops it, so the new content is served.
        app.post(post + "&action=clearfoldercache&param1=" + dir, "");
        assertEquals("new", app.get("/news.cfm").body());
        Files.writeString(dir.resolve("news.cfm"), "newer");
        // cleartrustedcache drops the cached page as well.
        app.post(post + "&action=cleartrustedcache", "");
        assertEquals("newer", app.get("/news.cfm").body());

        siteWide("/reloaded.cfm");
        // A module post for neo-runtime.xml makes the node apply the site_wide value edited on
        // disk.
        app.post(post + "&module=neo-runtime.xml", "<settings/>");
        assertEquals("/reloaded.cfm", siteWideInUse());

        // Each post from here through 569 must leave site_wide unchanged: another module name, the
        // node's own serverid, a module listed in excludefiles, a currentversion other than -1,
        // and any post while ccsdown is in effect.
        siteWide("/not-allowed.cfm");
        app.post(post + "&module=other.xml", "");
        app.post("/centralconfigservlet?" + KEY + "&serverid=" + ServiceBase.serverId + "&module=neo-runtime.xml", "");
        ccs("excludefiles", "neo-runtime.xml");
        app.post(post + "&module=neo-runtime.xml", "");
        ccs("excludefiles", "");
        ccs("currentversion", "3");
        app.post(post + "&module=neo-runtime.xml", "");
        ccs("currentversion", "-1");
        get("ccsdown");
        app.post(post + "&module=neo-runtime.xml", "");
        assertEquals("/reloaded.cfm", siteWideInUse());
        get("ccsup");
        app.post(post + "&module=neo-runtime.xml", "");
        assertEquals("/not-allowed.cfm", siteWideInUse());
    }
}
