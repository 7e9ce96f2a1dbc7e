package coldfusion.filter;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.Launcher;
import coldfusion.server.ServiceFactory;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The web application as shipped, started by the launcher on a copy of its directory. */
class PageServletTest {
    @TempDir
    static Path webapp;
    private static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        Path shipped = Path.of("001_coldfusion/src/main/webapp");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = webapp.resolve(shipped.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        Files.writeString(webapp.resolve("hello.cfm"), "Hello page");
        tomcat = Launcher.start(webapp.toString(), 0);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void settings(String missingTemplate) throws Exception {
        Path file = webapp.resolve("WEB-INF/cfusion/lib/neo-runtime.xml");
        Files.writeString(file, Files.readString(file).replaceAll(
                "(<entry key=\"missing_template\">)[^<]*", "$1" + missingTemplate));
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).start();
    }

    @Test
    void pagesAndMissingPages() throws Exception {
        HttpResponse<String> page = get("/hello.cfm");
        assertEquals(200, page.statusCode());
        assertEquals("Hello page", page.body());
        HttpResponse<String> missing = get("/nope.cfm");
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("Page not found"));

        settings("");
        try {
            Path builtIn = webapp.resolve("WEB-INF/exception/coldfusion/runtime/TemplateNotFoundException.cfm");
            Files.createDirectories(builtIn.getParent());
            Files.writeString(builtIn, "built-in missing page");
            HttpResponse<String> fallback = get("/nope.cfm");
            assertEquals(404, fallback.statusCode());
            assertEquals("built-in missing page", fallback.body());
            Files.delete(builtIn);
            HttpResponse<String> container = get("/nope.cfm");
            assertEquals(404, container.statusCode());
            assertFalse(container.body().contains("built-in"));
        } finally {
            settings("/errors/missing.cfm");
        }
    }
}
