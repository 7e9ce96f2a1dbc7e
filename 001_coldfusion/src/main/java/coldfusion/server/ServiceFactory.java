package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.xml.rpc.XmlRpcServiceImpl;

/** Hands out the runtime's services. */
public final class ServiceFactory {
    private static final RuntimeService runtimeService = new RuntimeServiceImpl();
    private static final SecurityService securityService = new SecurityService();
    private static final DebuggingService debuggingService = new DebuggingService();
    private static final MetricsService metricsService = new MetricsService();
    private static final LoggingService loggingService = new LoggingService();
    private static final DocumentService documentService = new DocumentService();
    private static final XmlRpcService xmlRpcService = new XmlRpcServiceImpl();

    private ServiceFactory() {
    }

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static DocumentService getDocumentService() {
        return documentService;
    }

    public static LoggingService getLoggingService() {
        return loggingService;
    }

    /** The web service client; start is true when the caller needs it running. */
    public static XmlRpcService getXmlRpcService(boolean start) {
        return xmlRpcService;
    }

    public static DebuggingService getDebuggingService() {
        return debuggingService;
    }

    public static MetricsService getMetricsService() {
        return metricsService;
    }

    public static SecurityService getSecurityService() {
        return securityService;
    }
}
