/*
 * Calls a SOAP service through a proxy that is configured, then given a parsed WSDL, then invoked.
 * XmlRpcServiceImpl sets the options, calls readWsdl or reuses a cached result, and passes it to
 * use. invoke then reads the endpoint, namespace, SOAP version, parameter lists and SOAP actions
 * from that WSDL. Every HTTP fetch goes through open: the WSDL, its imported schemas and each
 * call. So the proxy, timeout and credential settings must be set before readWsdl. Closing blocks
 * only invoke.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A web service as pages call it: the service's WSDL gives its endpoint and, for each operation,
 * the parameters of its document/literal request element; a call posts a SOAP message built with
 * SAAJ and answers the response element's value (its text, or a struct of its child elements).
 */
public class ServiceProxy {
    private final String wsdlUrl;
    private Wsdl wsdl;
    /**
     * Seconds; open turns it into milliseconds for both the connect and the read timeout.
     */
    private int timeout;
    private String username;
    private String password;
    /**
     * When set, every connection goes through this HTTP proxy, and proxyPort must then parse as an
     * int.
     */
    private String proxyServer;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    /**
     * Compared with NTLM ignoring case; any other value, null included, sends Basic credentials.
     */
    private String authType;
    private String ntlmDomain;
    private boolean closed;

    public ServiceProxy(String wsdlUrl) {
        this.wsdlUrl = wsdlUrl;
    }

    /** What a WSDL says of one of its ports. */
    static final class Wsdl {
        String endpoint;
        String namespace;
        /**
         * True when the address element's namespace contains soap12; it picks the SAAJ protocol,
         * the content type and whether a SOAPAction header is sent.
         */
        boolean soap12;
        /**
         * Keyed by top-level schema element name, listing its descendant element names in document
         * order; invoke looks the method name up here. A Wsdl may be cached and shared by many
         * proxies, so nothing changes it after readWsdl.
         */
        final Map<String, List<String>> parameters = new HashMap<>();
        final Map<String, String> soapActions = new HashMap<>();
    }

    /** Reads the WSDL and the schemas it imports; port names the service port, or null for the first. */
    Wsdl readWsdl(String port) throws Exception {
        Document doc = parse(wsdlUrl);
        Wsdl w = new Wsdl();
        w.namespace = doc.getDocumentElement().getAttribute("targetNamespace");
        for (Element p : elements(doc, "port")) {
            // A null or empty port takes the first port, in document order, that has an address
            // element.
            if (port != null && !port.isEmpty() && !port.equals(p.getAttribute("name"))) continue;
            for (Element address : elements(p, "address")) {
                w.endpoint = address.getAttribute("location");
                w.soap12 = address.getNamespaceURI().contains("soap12");
            }
            if (w.endpoint != null) break;
        }
        if (w.endpoint == null) throw new WebServiceException(wsdlUrl, "no service port " + (port == null ? "" : port));
        // Only operations with a nested operation element, as in a binding, add an action; a
        // repeated operation name overwrites the earlier one.
        for (Element op : elements(doc, "operation")) {
            for (Element action : elements(op, "operation")) w.soapActions.put(op.getAttribute("name"), action.getAttribute("soapAction"));
        }
        List<Document> schemas = new ArrayList<>();
        schemas.add(doc);
        for (Element imp : elements(doc, "import")) {
            // Only schema imports of the WSDL itself are followed; getAttribute answers an empty
            // string when the attribute is missing. A relative location resolves against the WSDL
            // URL, e.g. types.xsd next to a WSDL at /svc/a.wsdl becomes /svc/types.xsd on the same
            // host.
            String location = imp.getAttribute("schemaLocation");
            if (!location.isEmpty()) schemas.add(parse(URI.create(wsdlUrl).resolve(location).toString()));
        }
        for (Document schema : schemas) {
            for (Element element : elements(schema, "element")) {
                // Elements nested inside types are parameters, not operations, so only children of
                // a schema element become entries.
                if (!element.getParentNode().getLocalName().equals("schema")) continue;
                Element body = element;
                // A typed element takes its parameters from the complexType of that local name in
                // any schema, namespace ignored, e.g. tns:GetPrice looks up GetPrice. An untyped
                // element lists its own inline descendants, and an unresolved type is skipped.
                if (element.hasAttribute("type")) body = complexType(schemas, localName(element.getAttribute("type")));
                if (body == null) continue;
                List<String> names = new ArrayList<>();
                for (Element child : elements(body, "element")) names.add(child.getAttribute("name"));
                w.parameters.put(element.getAttribute("name"), names);
            }
        }
        return w;
    }

    /**
     * Must run before invoke, which reads everything from the WSDL set here.
     */
    void use(Wsdl wsdl) {
        this.wsdl = wsdl;
    }

    private static Element complexType(List<Document> schemas, String name) {
        for (Document schema : schemas) {
            for (Element type : elements(schema, "complexType")) if (name.equals(type.getAttribute("name"))) return type;
        }
        return null;
    }

    private static String localName(String qname) {
        // E.g. tns:Foo gives Foo; without a colon indexOf answers -1, so the whole name is kept.
        return qname.substring(qname.indexOf(':') + 1);
    }

    private static List<Element> elements(Node parent, String localName) {
        // The wildcard matches the local name in every namespace, and the search covers all
        // descendants in document order, not only direct children.
        NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS("*", localName)
                : ((Element) parent).getElementsByTagNameNS("*", localName);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    private Document parse(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With this parser feature set, a document that contains a DOCTYPE declaration fails
            // to parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        }
    }

    /** A connection with the proxy, timeout and credentials set on this proxy. */
    private HttpURLConnection open(String url) throws IOException {
        URL target = URI.create(url).toURL();
        // parseInt throws NumberFormatException when proxyServer is set and proxyPort is null or
        // not a number.
        HttpURLConnection connection = (HttpURLConnection) (proxyServer == null ? target.openConnection()
                : target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, Integer.parseInt(proxyPort)))));
        connection.setConnectTimeout(timeout * 1000);
        connection.setReadTimeout(timeout * 1000);
        // Proxy credentials go as Basic on every request; a null proxyPassword is sent as an empty
        // one.
        if (proxyUser != null) connection.setRequestProperty("Proxy-Authorization", basic(proxyUser, proxyPassword));
        // A null or empty username sends no server credentials, whatever authType says.
        if (username != null && !username.isEmpty()) {
            if ("NTLM".equalsIgnoreCase(authType)) {
                // E.g. domain CORP and user svc give CORP\svc.
                String user = ntlmDomain == null ? username : ntlmDomain + "\\" + username;
                // The authenticator answers only a server challenge and applies to this connection
                // alone.
                connection.setAuthenticator(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, String.valueOf(password).toCharArray());
                    }
                });
            } else {
                connection.setRequestProperty("Authorization", basic(username, password));
            }
        }
        return connection;
    }

    private static String basic(String user, String pass) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + (pass == null ? "" : pass)).getBytes(StandardCharsets.UTF_8));
    }

    /** Calls the operation with arguments in parameter order. */
    public Object invoke(String method, Object[] args) throws Exception {
        // Pairs arguments with parameters by position, e.g. parameters a, b, c and arguments 1, 2
        // give a=1 and b=2, and c is not sent; surplus arguments are dropped.
        Map<String, Object> named = new HashMap<>();
        List<String> params = parameters(method);
        for (int i = 0; i < args.length && i < params.size(); i++) named.put(params.get(i), args[i]);
        return invoke(method, named);
    }

    /** Calls the operation with arguments by parameter name (names ignore case). */
    public Object invoke(String method, Map args) throws Exception {
        if (closed) throw new WebServiceException(wsdlUrl, "the proxy is closed");
        SOAPMessage request = MessageFactory.newInstance(wsdl.soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
        // The request element is named after the method, in the WSDL's target namespace under
        // prefix ns.
        SOAPElement call = request.getSOAPBody().addChildElement(method, "ns", wsdl.namespace);
        // Children follow the WSDL's parameter order. A key matches ignoring case, but the element
        // takes the WSDL's spelling, and keys naming no parameter are left out.
        for (String param : parameters(method)) {
            for (Object key : args.keySet()) {
                if (param.equalsIgnoreCase(String.valueOf(key))) call.addChildElement(param).addTextNode(Cast._String(args.get(key)));
            }
        }
        request.saveChanges();
        HttpURLConnection connection = open(wsdl.endpoint);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", wsdl.soap12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8");
        // SOAP 1.1 needs a quoted SOAPAction header, with empty quotes when the WSDL gave no
        // action.
        if (!wsdl.soap12) connection.setRequestProperty("SOAPAction", "\"" + wsdl.soapActions.getOrDefault(method, "") + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            request.writeTo(out);
        }
        int status = connection.getResponseCode();
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", connection.getContentType());
        SOAPBody body;
        // HttpURLConnection's getInputStream throws for status 400 and above, where SOAP 1.1
        // faults arrive with status 500, so the error stream is parsed instead.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            body = MessageFactory.newInstance(wsdl.soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL)
                    .createMessage(headers, in).getSOAPBody();
        }
        // A fault becomes an exception naming the endpoint and the fault string, whatever the
        // status.
        if (body.hasFault()) throw new WebServiceException(wsdl.endpoint, body.getFault().getFaultString());
        // The first element of the body is taken as the response wrapper; a body with no element
        // answers null.
        Element response = firstElement(body);
        if (response == null) return null;
        List<Element> values = new ArrayList<>();
        for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) values.add((Element) n);
        // One child answers its text with nested markup flattened, e.g. a single price element
        // holding 9.5 gives the string 9.5.
        if (values.size() == 1) return values.get(0).getTextContent();
        // No children or several give a struct from local name to text, e.g. children a=1 and b=2
        // give a struct with keys a and b.
        Struct result = new Struct();
        for (Element value : values) result.put(value.getLocalName(), value.getTextContent());
        return result;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        return null;
    }

    private List<String> parameters(String method) {
        // The lookup is exact-case; a name that is no top-level schema element fails.
        List<String> params = wsdl.parameters.get(method);
        if (params == null) throw new WebServiceException(wsdlUrl, "no operation " + method);
        return params;
    }

    /** Seconds a connection and a response may take; 0 waits without limit. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /** BASIC sends the credentials with each request; NTLM answers the server's challenge. */
    public void setAuthype(String authType) {
        this.authType = authType;
    }

    public void setNtlmDomain(String ntlmDomain) {
        this.ntlmDomain = ntlmDomain;
    }

    /** The proxy makes no more calls once closed. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** A web service call failed. */
    public static class WebServiceException extends NeoException {
        public WebServiceException(String url, String reason) {
            super("Web service " + url + ": " + reason);
        }
    }
}
