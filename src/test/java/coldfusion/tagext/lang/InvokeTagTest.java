/*
 * Drives InvokeTag through its setters as page code would, runs doStartTag and doEndTag, and reads
 * the outcome from the page variable "result". Targets are a function of the current page; a
 * component given by class name, by a short name found through the page's import list, or as a
 * TemplateProxy; and a SOAP service that Endpoint publishes on a local port. Arguments come either
 * keyed by name, matched regardless of case, or as an array or list bound by position.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.validation.RequiredAttributesException;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class InvokeTagTest {
    private NeoPageContext pc;

    /** A page function with declared parameters, as the page compiler would write it. */
    static UDFMethod udf(String name, String[] params, Function<Object[], Object> body) {
        // getParameterNames lets the tag put named arguments into declared order, and runFunction
        // gets them in that order, so greet's a[0] is name and a[1] is greeting.
        return new UDFMethod() {
            public String getName() { return name; }
            public String[] getParameterNames() { return params; }
            public Object runFunction(CFPage page, Object[] args) { return body.apply(args); }
        };
    }

    /** A component, compiled to a page class whose functions are its variables. */
    public static class Cart extends CFPage {
        /**
         * The component's function sits in its variables like a page function; total multiplies
         * price by count, e.g. 2.5 × 3 = 7.5.
         */
        public Cart() {
            variables.put("total", udf("total", new String[] { "price", "count" },
                    a -> ((Number) a[0]).doubleValue() * ((Number) a[1]).intValue()));
        }
    }

    @WebService(serviceName = "Calc")
    public static class Calc {
        @WebMethod
        public int add(@WebParam(name = "a") int a, @WebParam(name = "b") int b) {
            return a + b;
        }
    }

    @BeforeEach
    void page() {
        FusionContext fc = new FusionContext();
        pc = new NeoPageContext();
        pc.initialize(new CFPage() {
            { variables.put("greet", udf("greet", new String[] { "name", "greeting" }, a -> a[1] + ", " + a[0])); }
        }, null, null, null, false, 0, false);
        pc.setFusionContext(fc);
        fc.pageContext = pc;
        FusionContext.setCurrent(fc);
    }

    @AfterEach
    void leave() {
        FusionContext.setCurrent(null);
    }

    private Object invoke(Map<String, Object> attributes, Object argumentCollection) throws Exception {
        InvokeTag tag = new InvokeTag();
        tag.setPageContext(pc);
        tag.setParent(null);
        tag.setReturnVariable("result");
        // Maps each test attribute to its setter. An unknown key throws, so a mistyped attribute
        // fails the test instead of being dropped.
        for (Map.Entry<String, Object> a : attributes.entrySet()) {
            switch (a.getKey()) {
                case "method" -> tag.setMethod((String) a.getValue());
                case "component" -> tag.setComponent(a.getValue());
                case "webservice" -> tag.setWebservice(a.getValue());
                case "timeout" -> tag.setTimeout((Integer) a.getValue());
                case "proxyServer" -> tag.setProxyServer((String) a.getValue());
                default -> throw new IllegalArgumentException(a.getKey());
            }
        }
        // Null leaves argumentCollection unset, which the error tests rely on.
        if (argumentCollection != null) tag.setArgumentCollection(argumentCollection);
        // Each successful call is checked to return EVAL_BODY_BUFFERED and then EVAL_PAGE, so both
        // phases really run.
        assertEquals(InvokeTag.EVAL_BODY_BUFFERED, tag.doStartTag());
        assertEquals(InvokeTag.EVAL_PAGE, tag.doEndTag());
        // The return variable lands in the page's variables.
        return ((CFPage) pc.getPage())._get("result");
    }

    @Test
    void invokesPageFunctionsComponentsAndWebServices() throws Exception {
        // "GREETING" reaches parameter greeting although its case differs, and greet puts the
        // greeting first: "Hello, Ann".
        assertEquals("Hello, Ann", invoke(Map.of("method", "greet"), Map.of("GREETING", "Hello", "name", "Ann")));
        // The method name is matched regardless of case, and the array fills name and then
        // greeting: "Hi, Bo".
        assertEquals("Hi, Bo", invoke(Map.of("method", "GREET"), new Object[] { "Bo", "Hi" }));
        assertEquals(7.5, invoke(Map.of("method", "total", "component", Cart.class.getName()), Map.of("price", 2.5, "count", 3)));
        ((CFPage) pc.getPage()).importList.add("coldfusion.tagext.lang");
        // The short name resolves only because of the import added on the line above. The list
        // binds 2.5 and 2 by position: 2.5 × 2 = 5.0.
        assertEquals(5.0, invoke(Map.of("method", "TOTAL", "component", "InvokeTagTest$Cart"), List.of(2.5, 2)));
        // An instance already wrapped in a TemplateProxy is called as it is: 1 × 2 = 2.0.
        assertEquals(2.0, invoke(Map.of("method", "total", "component", new TemplateProxy(new Cart())), new Object[] { 1, 2 }));

        int port;
        // Binding port 0 gets a free port from the system; the socket is closed so that Endpoint
        // can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Endpoint endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/calc", new Calc());
        try {
            String wsdl = "http://127.0.0.1:" + port + "/calc?wsdl";
            // The service's int result comes back as the string "5". Key "B" still reaches
            // parameter b, and timeout is accepted here because a web service is named.
            assertEquals("5", invoke(Map.of("method", "add", "webservice", wsdl, "timeout", 10), Map.of("a", 2, "B", 3)));
            assertEquals("9", invoke(Map.of("method", "add", "webservice", wsdl), new Object[] { 4, 5 }));
        } finally {
            // Stopped in finally so that a failed assertion still frees the port.
            endpoint.stop();
        }
    }

    @Test
    void attributeErrors() {
        // With no method at all, the required-attribute check fails.
        assertThrows(RequiredAttributesException.class, () -> invoke(Map.of(), null));
        // proxyServer and timeout are refused when no webservice is named.
        assertThrows(InvokeTag.InvalidProxyAttributeException.class, () -> invoke(Map.of("method", "greet", "proxyServer", "p"), null));
        assertThrows(InvokeTag.InvalidTimeoutAttributeException.class, () -> invoke(Map.of("method", "greet", "timeout", 5), null));
        // The negative timeout is reported even though nothing listens at that address, so the
        // timeout is checked before any connection is made.
        assertEquals("The timeout -1 must not be negative.", assertThrows(InvokeTag.BadTimeoutException.class,
                () -> invoke(Map.of("method", "m", "webservice", "http://127.0.0.1:1/x?wsdl", "timeout", -1), null)).getMessage());
        // 42, an Integer, is refused as a component.
        assertThrows(InvokeTag.InvalidComponentAttributeValueException.class,
                () -> invoke(Map.of("method", "total", "component", 42), null));
        assertThrows(TemplateProxy.InvalidMethodNameException.class,
                () -> invoke(Map.of("method", "nothing", "component", new TemplateProxy(new Cart())), null));
        InvokeTag tag = new InvokeTag();
        // An unknown auth type fails in the setter itself, before a page context is even set.
        assertThrows(InvokeTag.UnsupportedAuthenticationTypeException.class, () -> tag.setAuthtype("kerberos"));
        tag.setPageContext(pc);
        tag.setAuthtype("basic");
        tag.setNtlmdomain("CORP");
        // Basic auth with an NTLM domain passes both setters and is refused only at doStartTag.
        assertThrows(InvokeTag.UnsupportedAttributeException.class, tag::doStartTag);
    }
}
