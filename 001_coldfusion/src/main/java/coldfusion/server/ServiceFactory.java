/*
 * Holds one instance of each runtime service in static fields, built in declaration order when the
 * class loads, and returns them through static getters. startServices starts every one in a fixed
 * order, and each start reads that service's settings file from the runtime service's lib
 * directory. Plain getters return the instance whatever its state, while
 * getXmlRpcService(boolean), getSamlService and getGraphQLConfigService can start a stopped
 * service on demand through started. The seventeen ModuleService fields differ only in the file
 * they read.
 */
package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.xml.rpc.XmlRpcServiceImpl;

import java.util.List;

/**
 * Hands out the runtime's services. Those the runtime has no logic for keep their module's
 * settings only (ModuleService).
 */
public final class ServiceFactory {
    /**
     * Declared first and started first, since every ServiceBase.start asks this service for the
     * lib directory holding its settings file.
     */
    private static final RuntimeServiceImpl runtimeService = new RuntimeServiceImpl();
    private static final SecurityService securityService = new SecurityService();
    private static final DebuggingService debuggingService = new DebuggingService();
    private static final MetricsService metricsService = new MetricsService();
    private static final LoggingService loggingService = new LoggingService();
    private static final DocumentService documentService = new DocumentService();
    private static final XmlRpcServiceImpl xmlRpcService = new XmlRpcServiceImpl();
    private static final DataSourceService dataSourceService = new DataSourceService();
    private static final AIService aiService = new AIService();
    /**
     * Until started, each of these holds an empty Properties, so getSettings returns no entries.
     */
    private static final ModuleService solrService = new ModuleService("neo-solr.xml");
    private static final ModuleService graphingService = new ModuleService("neo-graphing.xml");
    private static final ModuleService watchService = new ModuleService("neo-watch.xml");
    private static final ModuleService clientScopeService = new ModuleService("neo-clientstore.xml");
    private static final ModuleService eventProcessorService = new ModuleService("neo-event.xml");
    private static final ModuleService mailSpoolService = new ModuleService("neo-mail.xml");
    private static final ModuleService jaxRsService = new ModuleService("neo-jaxrs.xml");
    private static final ModuleService websocketService = new ModuleService("neo-websocket.xml");
    /**
     * Reads the same neo-document.xml as documentService, but as a separate instance with its own
     * copy of the settings taken at its own start.
     */
    private static final ModuleService pdfgService = new ModuleService("neo-document.xml");
    private static final ModuleService noSQLService = new ModuleService("neo-nosql-datasource.xml");
    private static final ModuleService cloudConfigService = new ModuleService("neo-cloud-config.xml");
    private static final ModuleService vendorCredentialService = new ModuleService("neo-cloudcredential.xml");
    private static final ModuleService monitoringService = new ModuleService("neo-monitoring.xml");
    private static final ModuleService archiveDeployService = new ModuleService("neo-archivedeploy.xml");
    private static final ModuleService samlService = new ModuleService("neo-saml.xml");
    /**
     * ServiceBase.start reads every file with loadFromXML, so this file must be in the properties
     * XML format too.
     */
    private static final ModuleService licenseService = new ModuleService("license.properties");
    private static final ModuleService graphQLConfigService = new ModuleService("neo-graphql-config.xml");

    private ServiceFactory() {
    }

    /** Starts every service, reading its settings. */
    public static void startServices() throws ServiceException {
        // List.of fixes the start order. A ServiceException from one service ends the loop,
        // leaving earlier services STARTED and later ones STOPPED.
        for (ServiceBase service : List.of(runtimeService, securityService, debuggingService, metricsService, loggingService,
                documentService, xmlRpcService, dataSourceService, aiService, solrService, graphingService, watchService,
                clientScopeService, eventProcessorService, mailSpoolService, jaxRsService, websocketService, pdfgService,
                noSQLService, cloudConfigService, vendorCredentialService, monitoringService, archiveDeployService,
                samlService, licenseService, graphQLConfigService)) {
            service.start();
        }
    }

    /** The service, started first when start is true and it is not running. */
    private static <T extends ServiceBase> T started(T service, boolean start) {
        // Only a STOPPED service is started. A STARTED one is returned untouched, and with start
        // false the state is not checked, so the caller may get a stopped service holding its
        // last-read or empty settings.
        if (start && ServiceBase.STOPPED.equals(service.getState())) {
            try {
                service.start();
            } catch (ServiceException e) {
                // The getters declare no checked exceptions, so a start failure is rethrown
                // unchecked with the ServiceException as its cause.
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static SecurityService getSecurityService() {
        return securityService;
    }

    public static DebuggingService getDebuggingService() {
        return debuggingService;
    }

    public static MetricsService getMetricsService() {
        return metricsService;
    }

    public static LoggingService getLoggingService() {
        return loggingService;
    }

    public static DocumentService getDocumentService() {
        return documentService;
    }

    public static XmlRpcService getXmlRpcService() {
        return xmlRpcService;
    }

    /** The web service client; start is true when the caller needs it running. */
    public static XmlRpcService getXmlRpcService(boolean start) {
        // Returns the same instance as the no-argument getter, started first only when start is
        // true and it is STOPPED.
        return started(xmlRpcService, start);
    }

    public static DataSourceService getDataSourceService() {
        return dataSourceService;
    }

    public static AIService getAIService() {
        return aiService;
    }

    public static ModuleService getSolrService() {
        return solrService;
    }

    public static ModuleService getNewGraphingService() {
        return graphingService;
    }

    public static ModuleService getWatchService() {
        return watchService;
    }

    public static ModuleService getClientScopeService() {
        return clientScopeService;
    }

    public static ModuleService getEventProcessorService() {
        return eventProcessorService;
    }

    public static ModuleService getMailSpoolService() {
        return mailSpoolService;
    }

    public static ModuleService getJaxRsService() {
        return jaxRsService;
    }

    public static ModuleService getWebsocketService() {
        return websocketService;
    }

    public static ModuleService getPDFGService() {
        return pdfgService;
    }

    public static ModuleService getNoSQLService() {
        return noSQLService;
    }

    public static ModuleService getCloudConfigService() {
        return cloudConfigService;
    }

    public static ModuleService getVendorCredentialService() {
        return vendorCredentialService;
    }

    public static ModuleService getMonitoringService() {
        return monitoringService;
    }

    public static ModuleService getArchiveDeployService() {
        return archiveDeployService;
    }

    /**
     * Like getXmlRpcService(true) and getGraphQLConfigService(true), a true argument starts a
     * stopped SAML service here, reading neo-saml.xml.
     */
    public static ModuleService getSamlService(boolean start) {
        return started(samlService, start);
    }

    public static ModuleService getLicenseService() {
        return licenseService;
    }

    /**
     * After stop(), a call with true finds STOPPED and reads neo-graphql-config.xml again, while a
     * call with false returns the service still stopped.
     */
    public static ModuleService getGraphQLConfigService(boolean start) {
        return started(graphQLConfigService, start);
    }
}
