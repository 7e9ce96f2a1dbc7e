package coldfusion.server;

import java.util.Map;

/** Calls web services for pages. */
public interface XmlRpcService extends Service {
    /** A proxy for the web service whose WSDL is at url, with the settings in props. */
    Object getWebServiceProxy(String url, Map props) throws Exception;
}
