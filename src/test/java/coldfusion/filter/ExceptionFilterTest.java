package coldfusion.filter;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CFRestHTTPException;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.ExceptionScope;
import coldfusion.runtime.NeoJspWriter;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.rpc.CFCInvocationException;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** ExceptionFilter in front of a page that throws, as the page servlet chains them. */
class ExceptionFilterTest {
    @TempDir
    Path root;
    private FusionContext context;
    private final Map<String, Object> response = new HashMap<>();
    private StringWriter sent;

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> answer.apply(m.getName(), a));
    }

    @BeforeEach
    void request() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        ServletContext servletContext = fake(ServletContext.class,
                (m, a) -> m.equals("getRealPath") ? root + (String) a[0] : m.equals("getServerInfo") ? "test" : null);
        HttpServletRequest request = fake(HttpServletRequest.class, (m, a) -> switch (m) {
            case "getAttribute" -> attributes.get(a[0]);
            case "setAttribute" -> attributes.put((String) a[0], a[1]);
            case "removeAttribute" -> attributes.remove(a[0]);
            case "getServletPath" -> "/app/page.cfm";
            case "getRequestURL" -> new StringBuffer("http://127.0.0.1/app/page.cfm");
            case "getQueryString" -> "id=<1>";
            case "getRemoteAddr" -> "127.0.0.1";
            case "getServletContext" -> servletContext;
            default -> null;
        });
        sent = new StringWriter();
        PrintWriter writer = new PrintWriter(sent);
        HttpServletResponse resp = fake(HttpServletResponse.class, (m, a) -> switch (m) {
            case "setStatus" -> response.put("status", a[0]);
            case "setHeader" -> response.put((String) a[0], a[1]);
            case "isCommitted" -> false;
            case "getWriter" -> writer;
            default -> null;
        });
        context = new FusionContext();
        context.request = request;
        context.response = resp;
        context.application = servletContext;
        context.setPagePath(root + "/app/page.cfm");
        NeoPageContext pc = new NeoPageContext();
        pc.initialize(null, request, resp, null, false, 0, false);
        pc.setFusionContext(context);
        context.pageContext = pc;
        pc.setAttribute("cgi", Map.of("SERVER_SOFTWARE", "test"));
        Files.createDirectories(root.resolve("app"));
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).setLibDir(root.toString());
        errorSettings("", "");
    }

    @AfterEach
    void restore() {
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).setLibDir("001_coldfusion/src/main/webapp/WEB-INF/cfusion/lib");
    }

    private void errorSettings(String missing, String siteWide) throws Exception {
        Files.writeString(root.resolve("neo-runtime.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
                + "<entry key=\"missing_template\">" + missing + "</entry><entry key=\"site_wide\">" + siteWide + "</entry>"
                + "<entry key=\"EnableHTTPStatus\">true</entry></properties>");
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).start();
    }

    private String template(String name, String text) throws Exception {
        Path file = root.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file.toString();
    }

    /** Runs the chain with a page that writes "partial" and throws t; returns what was sent, then what is buffered. */
    private String run(Throwable t) throws Throwable {
        new ExceptionFilter(new FusionFilter(null) {
            public void invoke(FusionContext c) throws Throwable {
                c.pageContext.getOut().write("partial");
                throw t;
            }
        }).invoke(context);
        return sent + ((NeoJspWriter) context.pageContext.getOut()).getString();
    }

    @Test
    void exceptionHandlersMatchByJavaTypeAndThrownType() throws Throwable {
        context.exceptionHandlers.add(new FusionContext.ExceptionHandler(CustomException.class, "orders.missing", "", template("custom.cfm", "custom")));
        context.exceptionHandlers.add(new FusionContext.ExceptionHandler(Throwable.class, null, "", template("any.cfm", "any")));
        context.exceptionHandlers.add(new FusionContext.ExceptionHandler(IllegalStateException.class, null, "", template("state.cfm", "state")));
        assertEquals("custom", run(new CustomException("Orders.Missing", "m", "d", null)));
        assertEquals("Orders.Missing", ((ExceptionScope) context.pageContext.getAttribute("error")).get("TYPE"));
        request();
        context.exceptionHandlers.add(new FusionContext.ExceptionHandler(Throwable.class, null, "", template("any.cfm", "any")));
        assertEquals("any", run(new CustomException("other", "m", "d", null)));
        request();
        context.exceptionHandlers.add(new FusionContext.ExceptionHandler(IllegalStateException.class, null, "", template("state.cfm", "state")));
        assertEquals("state", run(new IllegalStateException("x")));
    }

    @Test
    void siteWideHandlerThenRequestHandler() throws Throwable {
        template("site.cfm", "site-wide page");
        errorSettings("", "/site.cfm");
        assertEquals("site-wide page", run(new IllegalStateException("boom")));
        assertEquals("true", response.get("server-error"));

        request();
        context.requestExceptionHandler = new FusionContext.ExceptionHandler(Throwable.class, null, "ops@example.com",
                "request.txt");
        template("app/request.txt", "Sorry: #error.rootcause.message# (#ERROR.ROOTCAUSE.DETAIL#; #ERROR.DIAGNOSTICS#) for #ERROR.QUERYSTRING# mail #Error.MailTo# after [#ERROR.GENERATEDCONTENT#]");
        assertEquals("Sorry: a &lt;b&gt; (c &lt;d&gt;; a &lt;b&gt; c &lt;d&gt;) for id=&lt;1&gt; mail ops@example.com after [partial]",
                run(new CustomException("orders", "a <b>", "c <d>", null)));
        assertEquals(500, response.get("status"));
    }

    @Test
    void validationHandlerListsTheFields() throws Throwable {
        context.validationExceptionHandler = new FusionContext.ExceptionHandler(Throwable.class, null, "",
                template("valid.txt", "#ERROR.VALIDATIONHEADER#|#ERROR.INVALIDFIELDS#"));
        assertEquals("Form entries incomplete or invalid.|<UL><LI>name is required</UL>",
                run(new FormValidationException("<LI>name is required")));
    }

    @Test
    void restExceptionsTakeTheirStatusFromTheErrorCode() throws Throwable {
        template("WEB-INF/exception/coldfusion/runtime/CustomException.cfm", "rest error");
        // The built-in handlers send the page's output first.
        assertEquals("partialrest error", run(new CFRestHTTPException(new CFCInvocationException(new CustomException("api", "m", "", "422")))));
        assertEquals(422, response.get("status"));
        request();
        CFRestHTTPException bad = new CFRestHTTPException(new CFCInvocationException(new CustomException("api", "m", "", "teapot")));
        assertSame(bad, assertThrows(CFRestHTTPException.class, () -> run(bad)));
    }

    @Test
    void abortIsHandledAndUnhandledErrorsAreRethrown() throws Throwable {
        assertEquals("partial", run(new AbortException()));
        request();
        IllegalStateException unhandled = new IllegalStateException("no handler");
        assertSame(unhandled, assertThrows(IllegalStateException.class, () -> run(unhandled)));
        assertEquals(500, response.get("status"));
        request();
        template("WEB-INF/exception/java/lang/RuntimeException.cfm", "runtime handler");
        assertEquals("partialruntime handler", run(new IllegalStateException("walks up to RuntimeException")));
        request();
        template("WEB-INF/exception/orders.cfm", "orders handler");
        assertEquals("partialorders handler", run(new CustomException("orders.lost.item", "m", "", null)));
        assertThrows(IllegalStateException.class, () -> run(new IllegalStateException("the handler's guard is set")));
    }
}
