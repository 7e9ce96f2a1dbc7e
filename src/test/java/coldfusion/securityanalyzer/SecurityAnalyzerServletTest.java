/*
 * Starts one web application for the whole class and writes a folder of sample pages to scan. The
 * samples cover unescaped url and form output, an unparameterised query, an escaped page, a syntax
 * error, a text file, a raw byte file and a page in a subfolder. rds sends each command word as a
 * repeated meta query parameter and unwraps the length-prefixed JSON reply. finish polls a scan's
 * status until it reaches 100 percent and then fetches its result. Scans run in the background and
 * a second scan is refused while one runs, so tests wait for their scans or cancel them.
 */
package coldfusion.securityanalyzer;

import coldfusion.server.WebApp;
import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The security analyzer of the started web application, called over its remote-development wire format. */
class SecurityAnalyzerServletTest {
    /**
     * On a static field, one temporary directory is shared by all tests and already exists when
     * start runs.
     */
    @TempDir
    static Path dir;
    private static WebApp app;
    private static Path pages;

    @BeforeAll
    static void start() throws Exception {
        // The application is copied to dir/webapp and started there.
        app = new WebApp(dir.resolve("webapp"));
        pages = Files.createDirectories(dir.resolve("pages"));
        Files.writeString(pages.resolve("Application.cfc"), "component {\n  this.sessionManagement = true;\n}\n");
        Files.writeString(pages.resolve("xss.cfm"), "<html>\n<cfoutput>\nHello #url.name#\n</cfoutput>\n</html>\n");
        Files.writeString(pages.resolve("sql.cfm"), "<cfquery name=\"q\" datasource=\"db\">\nSELECT * FROM t WHERE id = #url.id#\n</cfquery>\n");
        Files.writeString(pages.resolve("safe.cfm"), "<!--- safe --->\n<cfoutput>#encodeForHTML(url.name)# #now()#</cfoutput>\n"
                + "<cfquery name=\"q\">SELECT * FROM t WHERE id = <cfqueryparam value=\"#url.id#\"></cfquery>\n");
        Files.writeString(pages.resolve("broken.cfm"), "<cfoutput>\n<cfif x>never closed\n");
        // notes.txt holds page markup but not a page extension; it appears in neither scanned nor
        // unscanned lists and is not among the 7 files counted.
        Files.writeString(pages.resolve("notes.txt"), "<cfoutput>#url.x#</cfoutput>");
        // Holds raw bytes rather than page text, and the scan lists it as not scanned for that
        // reason.
        Files.write(pages.resolve("compiled.cfm"), new byte[] { 'C', 'F', 0, 1, 2 });
        Files.createDirectories(pages.resolve("sub"));
        Files.writeString(pages.resolve("sub/deep.cfm"), "<cfoutput>#form.comment#</cfoutput>");
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    /** Sends the meta strings; answers the one reply entry, parsed. */
    static JsonObject rds(String... meta) throws Exception {
        StringBuilder query = new StringBuilder("/securityanalyzer?");
        // Each word is URL-encoded, and the trailing & after the last parameter is harmless.
        for (String m : meta) query.append("meta=").append(URLEncoder.encode(m, StandardCharsets.UTF_8)).append('&');
        String body = app.get(query.toString()).body();
        int colon = body.indexOf(':');
        // The reply starts with the decimal length of the JSON and a colon; the length must equal
        // the characters after the colon, and the whole body is shown if it does not.
        assertEquals(body.length() - colon - 1, Integer.parseInt(body.substring(0, colon)), body);
        return new JsonObject(body.substring(colon + 1));
    }

    static JsonObject finish(int id) throws Exception {
        // Polls at most 200 times, 50 ms apart, about ten seconds in all; the result is fetched
        // even if 100 percent was never reached.
        for (int i = 0; i < 200 && rds("status", String.valueOf(id)).getInt("percentage") < 100; i++) Thread.sleep(50);
        return rds("result", String.valueOf(id));
    }

    @Test
    void scansAFolderAndReportsEachFinding() throws Exception {
        // The third word "true" includes subfolders, which is why sub/deep.cfm is counted; the
        // named-application test passes "false" and leaves admin/users.cfm out.
        JsonObject started = rds("scan", pages.toString(), "true");
        assertEquals("success", started.getString("status"));
        JsonObject result = finish(started.getInt("id"));
        assertEquals(7, result.getInt("totalfiles"));

        Map<String, String> findings = new HashMap<>();
        JsonArray errors = result.getJsonArray("errors");
        for (int i = 0; i < errors.length(); i++) {
            JsonObject e = errors.getJsonObject(i);
            // Findings carry a bare file name, while the scanned lists below carry paths that have
            // to be cut down to the name.
            findings.put(e.getString("filename") + ":" + e.getInt("beginline"), e.getString("name"));
            assertFalse(e.getString("message").isEmpty());
        }
        assertEquals(Map.of("xss.cfm:2", "xss", "sql.cfm:1", "sqlinjection", "deep.cfm:1", "xss", "Application.cfc:1", "unnamedapp"), findings);

        Map<String, String> verdicts = new HashMap<>();
        JsonArray scanned = result.getJsonArray("filesscanned");
        for (int i = 0; i < scanned.length(); i++) {
            verdicts.put(Path.of(scanned.getJsonObject(i).getString("filename")).getFileName().toString(),
                    scanned.getJsonObject(i).getString("result"));
        }
        assertEquals(Map.of("xss.cfm", "vulnerable", "sql.cfm", "vulnerable", "deep.cfm", "vulnerable",
                "Application.cfc", "vulnerable", "safe.cfm", "ok"), verdicts);
        Map<String, String> reasons = new HashMap<>();
        JsonArray notScanned = result.getJsonArray("filesnotscanned");
        for (int i = 0; i < notScanned.length(); i++) {
            reasons.put(Path.of(notScanned.getJsonObject(i).getString("filename")).getFileName().toString(),
                    notScanned.getJsonObject(i).getString("reason"));
        }
        assertEquals(Map.of("broken.cfm", "Syntax Error", "compiled.cfm", "Encrypted or Binary File"), reasons);
        // Three entries, as many as the distinct finding names above.
        assertEquals(3, result.getJsonArray("errorsdescription").length());
        // After being read once, a result is gone, and asking again answers as for an unknown
        // scan.
        assertEquals("Scan not found or was cancelled", rds("result", started.getString("id")).getString("errormessage"));
    }

    @Test
    void namedApplicationsAndFolderDepth() throws Exception {
        Path named = Files.createDirectories(dir.resolve("named"));
        // This application is named, so unlike the earlier component it gives no unnamedapp
        // finding. Without subfolders, only Application.cfm and index.cfm are counted.
        Files.writeString(named.resolve("Application.cfm"), "<cfapplication name=\"shop\" sessionmanagement=\"yes\">\n");
        Files.writeString(named.resolve("index.cfm"), "<cfoutput>#form.q#</cfoutput>\n");
        Files.createDirectories(named.resolve("admin"));
        Files.writeString(named.resolve("admin/users.cfm"), "<cfoutput>#url.q#</cfoutput>\n");
        JsonObject result = finish(rds("scan", named.toString(), "false").getInt("id"));
        assertEquals(2, result.getInt("totalfiles"));
        JsonArray errors = result.getJsonArray("errors");
        assertEquals(1, errors.length());
        assertEquals("xss", errors.getJsonObject(0).getString("name"));
    }

    @Test
    void commandErrorsCancelAndClean() throws Exception {
        // An unknown id answers with status "error" and a message instead of failing the request.
        assertEquals("error", rds("status", "999").getString("status"));
        assertEquals("Scan not found or was cancelled", rds("status", "999").getString("errormessage"));
        assertTrue(rds("scan", dir.resolve("missing").toString(), "true").getString("errormessage").startsWith("Invalid file/directory path"));
        assertEquals("Invalid command - format", rds("format").getString("errormessage"));

        Path many = Files.createDirectories(dir.resolve("many"));
        // Four hundred pages of 400 lines each keep the scan busy long enough to still be running
        // for the next two calls.
        String page = "<cfoutput>#url.a#</cfoutput>\n".repeat(400);
        for (int i = 0; i < 400; i++) Files.writeString(many.resolve("p" + i + ".cfm"), page);
        int id = rds("scan", many.toString(), "false", "1").getInt("id");
        assertTrue(rds("scan", pages.toString(), "false").getString("errormessage").startsWith("Another scan is already in progress"));
        // The cancel reply is exactly this one-field object, and the cancelled scan can no longer
        // be queried.
        assertEquals("{\"status\":\"success\"}", rds("cancel", String.valueOf(id)).toString());
        assertEquals("Scan not found or was cancelled", rds("status", String.valueOf(id)).getString("errormessage"));

        // The cancelled scan's workers stop before the next scan may start.
        JsonObject next = rds("scan", pages.resolve("safe.cfm").toString(), "false");
        // Retries every 50 ms, up to 100 times, until the reply carries an id, meaning the new
        // scan was accepted.
        for (int i = 0; i < 100 && !next.has("id"); i++) {
            Thread.sleep(50);
            next = rds("scan", pages.resolve("safe.cfm").toString(), "false");
        }
        int done = next.getInt("id");
        // A single-file scan is expected to be complete when its status is first read.
        assertEquals(100, rds("status", String.valueOf(done)).getInt("percentage"));
        // clean removes the finished scan, so its status then answers as for an unknown scan.
        assertEquals("{\"status\":\"success\"}", rds("clean", String.valueOf(done)).toString());
        assertEquals("Scan not found or was cancelled", rds("status", String.valueOf(done)).getString("errormessage"));
    }
}
