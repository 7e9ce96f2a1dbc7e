package coldfusion.server;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import java.io.File;
import java.nio.file.Files;

/** Starts the web application in embedded Tomcat on 127.0.0.1. Arguments: [web app directory] [port]. */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(args.length > 0 ? args[0] : "001_coldfusion/src/main/webapp",
                args.length > 1 ? Integer.parseInt(args[1]) : 8500);
        // getLocalPort gives the port actually bound, also when 0 asked for a free one.
        System.out.println("Listening on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
        tomcat.getServer().await();
    }

    /** Starts the web application in webappDir on port (0 picks a free one). */
    public static Tomcat start(String webappDir, int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Tomcat needs a writable base directory for its work files, so each start gets a fresh
        // temporary one.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        // Listens on the loopback address only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Only the servlets that web.xml declares are added: no default or JSP servlet.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("", new File(webappDir).getAbsolutePath());
        // Lets the web application's classes see those on the launcher's class path.
        context.setParentClassLoader(Launcher.class.getClassLoader());
        // web.xml declares all the application has: no jar of the class path is scanned for more.
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        // A context that fails to start does not make tomcat.start throw, so its state is checked
        // here.
        if (!context.getState().isAvailable()) throw new LifecycleException("The web application did not start.");
        return tomcat;
    }
}
