/*
 * Copies the web application from the module's source tree into a given directory and starts it
 * through Launcher, passing port 0. It sends HTTP requests to it on the loopback address. The
 * constructor does both the copy and the first start, so a new instance is already running. stop
 * shuts Tomcat down and destroys it; start then launches a new one on the same directory. uri
 * reads the port the connector actually listens on each time, so it follows a restart.
 */
package coldfusion.server;

import org.apache.catalina.startup.Tomcat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The shipped web application, copied to a directory of the test's and started by the launcher. */
public class WebApp {
    public final Path dir;
    private Tomcat tomcat;

    public WebApp(Path dir) throws Exception {
        this.dir = dir;
        // A relative path, resolved against the working directory, so tests must run from the
        // folder that contains 001_coldfusion.
        Path shipped = Path.of("001_coldfusion/src/main/webapp");
        try (Stream<Path> files = Files.walk(shipped)) {
            // Files.walk lists each directory before its contents, so the directory is created
            // before files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = dir.resolve(shipped.relativize(p).toString());
                // Each path keeps its place relative to the shipped root, so shipped/a/b.cfm lands
                // at dir/a/b.cfm. Files.copy without options fails if the target already exists.
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        start();
    }

    public void start() throws Exception {
        tomcat = Launcher.start(dir.toString(), 0);
    }

    public void stop() throws Exception {
        // After destroy this Tomcat cannot be reused, so start creates a new one.
        tomcat.stop();
        tomcat.destroy();
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).build());
    }

    /**
     * The body is sent as plain text.
     */
    public HttpResponse<String> post(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
    }

    private static HttpResponse<String> send(HttpRequest request) throws Exception {
        // A new client per request, with the body decoded to a String.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
