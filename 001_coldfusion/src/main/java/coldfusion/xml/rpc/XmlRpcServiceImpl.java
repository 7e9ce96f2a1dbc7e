/*
 * Builds a ServiceProxy per request from the caller's options and hands it a parsed WSDL. Each URL
 * and port combination is read once, and the result is reused across proxies until stop or
 * refreshwsdl.
 */
package coldfusion.xml.rpc;

import coldfusion.server.ServiceBase;
import coldfusion.server.XmlRpcService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes web service proxies. What a WSDL says is kept per URL and port until a caller asks for it
 * to be read again (refreshwsdl).
 */
public class XmlRpcServiceImpl extends ServiceBase implements XmlRpcService {
    /**
     * Keyed by url#port; a null port gives the suffix null, a key separate from an empty port,
     * though both select the first port.
     */
    private final Map<String, ServiceProxy.Wsdl> wsdls = new ConcurrentHashMap<>();

    public XmlRpcServiceImpl() {
        super("neo-xmlrpc.xml");
    }

    /** Forgets the WSDLs read so far. */
    public void stop() {
        wsdls.clear();
        super.stop();
    }

    public Object getWebServiceProxy(String url, Map props) throws Exception {
        ServiceProxy proxy = new ServiceProxy(url);
        Object timeout = props.get("timeout");
        // timeout must arrive as an Integer; values of other types fail the cast.
        if (timeout != null) proxy.setTimeout((Integer) timeout);
        proxy.setUsername((String) props.get("username"));
        proxy.setPassword((String) props.get("password"));
        proxy.setProxyServer((String) props.get("proxyserver"));
        proxy.setProxyPort((String) props.get("proxyport"));
        proxy.setProxyUser((String) props.get("proxyuser"));
        proxy.setProxyPassword((String) props.get("proxypassword"));
        proxy.setAuthype((String) props.get("authtype"));
        proxy.setNtlmDomain((String) props.get("ntlmdomain"));
        String port = (String) props.get("port");
        String key = url + "#" + port;
        // Only a Boolean TRUE refreshes; the string true does not.
        if (Boolean.TRUE.equals(props.get("refreshwsdl"))) wsdls.remove(key);
        ServiceProxy.Wsdl wsdl = wsdls.get(key);
        // Two first requests at once may both read the WSDL, and the later put replaces the
        // earlier entry. The entry is read with the first proxy's settings and then reused by
        // later proxies.
        if (wsdl == null) {
            wsdl = proxy.readWsdl(port);
            wsdls.put(key, wsdl);
        }
        proxy.use(wsdl);
        return proxy;
    }
}
