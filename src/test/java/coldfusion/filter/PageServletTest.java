package coldfusion.filter;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebApp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The web application as shipped, started by the launcher on a copy of its directory. */
class PageServletTest {
    @TempDir
    static Path dir;
    private static WebApp app;

    @BeforeAll
    static void start() throws Exception {
        app = new WebApp(dir);
        Files.writeString(dir.resolve("hello.cfm"), "Hello page");
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    private static void settings(String missingTemplate) throws Exception {
        Path file = dir.resolve("WEB-INF/cfusion/lib/neo-runtime.xml");
        Files.writeString(file, Files.readString(file).replaceAll(
                "(<entry key=\"missing_template\">)[^<]*", "$1" + missingTemplate));
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).start();
    }

    @Test
    void pagesAndMissingPages() throws Exception {
        HttpResponse<String> page = app.get("/hello.cfm");
        assertEquals(200, page.statusCode());
        assertEquals("Hello page", page.body());
        HttpResponse<String> missing = app.get("/nope.cfm");
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("Page not found"));

        settings("");
        try {
            Path builtIn = dir.resolve("WEB-INF/exception/coldfusion/runtime/TemplateNotFoundException.cfm");
            Files.createDirectories(builtIn.getParent());
            Files.writeString(builtIn, "built-in missing page");
            HttpResponse<String> fallback = app.get("/nope.cfm");
            assertEquals(404, fallback.statusCode());
            assertEquals("built-in missing page", fallback.body());
            Files.delete(builtIn);
            HttpResponse<String> container = app.get("/nope.cfm");
            assertEquals(404, container.statusCode());
            assertFalse(container.body().contains("built-in"));
        } finally {
            settings("/errors/missing.cfm");
        }
    }
}
