/*
 * Receives management calls from the central config server and applies them to this node's
 * settings and services. Both doGet and doPost first compare the secretkey parameter with the
 * configured key in constant time and record the request's port and context. Both then require the
 * source address to be one the CCS server resolves to, except that a bootstrap add-node may come
 * from the server it names. doGet dispatches on the action parameter to report metadata, enable,
 * disable or register the node, set CCS status, restart, or reload every module. doPost clears a
 * named cache and reloads the services tied to a module parameter. Rejections write an invalidkey
 * JSON body, and failures are logged rather than sent back.
 */
package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.Service;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.UpdateService;

import com.restfb.json.JsonObject;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CentralConfigRefreshServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Runs its checks in a fixed order: shared key first, then port and context are recorded, then
	 * CCS availability, then source address, then the self-call check. Only a request that passes
	 * all of them reaches the cache and module actions. Any Throwable is logged, not rethrown.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			
			if(!validateRequest(request))
			{
				sendError(response);
				return;
			}
			
			initPort(request.getServerPort());
			
			initContext(request);
			
			// When CCS is unavailable the request ends with an empty response and no error body,
			// after port and context have already been recorded.
			if(!CentralConfigClientUtil.isCCSAvailaible()){
				return;
			}
			
			if(!validateHost(request))
			{
				sendError(response);
				return;
			}
			
			if(sameServer(request)) {
				return;
			}
			
			doButtonAction(request);
			
			doNeoAction(request);

		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}
			
	}

	/**
	 * Reads the serverid parameter. A missing or non-numeric value makes parseInt throw
	 * NumberFormatException, which reaches doPost's catch, so such a request is only logged and
	 * does nothing further.
	 */
	private boolean sameServer(HttpServletRequest request) {
		
		int serverId = Integer.parseInt(request.getParameter(CentralConfigClientConstants.SERVER_ID));
		
		if(serverId == ServiceBase.serverId) {
			return true;
		}
		
		return false;
	}

	/**
	 * Reloads a module only when the node's current version string equals LATEST_VERSION and a
	 * module parameter is present; anything else returns quietly.
	 */
	private void doNeoAction(HttpServletRequest request) throws Exception {
		
		if(!CentralConfigClientUtil.getCurrentVersion().equals(CentralConfigClientConstants.LATEST_VERSION)) {
			return;
		}
		
		String module = request.getParameter("module");
		
		if(module == null) {
			return;
		}
		
		//Only reload modules that CCS is allowed to manage and that are not excluded from it.
		if(!CentralConfigClientUtil.isModuleAllowedInCCS(module) || CentralConfigClientUtil.excludeFile(module)) {
			CFLogs.SECURITY_LOG.error("Rejected CCS module reload for disallowed/excluded module: " + module);
			return;
		}
		
		// The body is read only after the module checks pass. Its lines are joined with the
		// platform line separator and handed to reloadModule.
		String body = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
		
		reloadModule(module, body, false);	
	}

	/**
	 * Maps the action parameter to a single cache clear. A null or unmatched action does nothing,
	 * and each call passes false as given.
	 */
	private void doButtonAction(HttpServletRequest request) {
		
		String action = request.getParameter(CentralConfigClientConstants.ACTION);
			
		if(action!=null) {
			
			if(action.equals(CentralConfigClientConstants.CLEARCOMPONENTCACHE_ACTION)) {
				ServiceFactory.getRuntimeService().clearComponentCache(false);
			}
			else if(action.equals(CentralConfigClientConstants.CLEARFOLDERCACHE_ACTION)) {
				String param =  request.getParameter(CentralConfigClientConstants.PARAM1);
				ServiceFactory.getRuntimeService().clearTemplateFolderFromCache(param,false);
			}
			else if(action.equals(CentralConfigClientConstants.CLEARTRUSTEDCACHE_ACTION)) {
				ServiceFactory.getRuntimeService().clearTrustedCache(false);
			}
			else if(action.equals(CentralConfigClientConstants.CLEARQUERYCACHE_ACTION)) {
				ServiceFactory.getDataSourceService().purgeQueryCache(false);
			}
		}
		
	}

	private void initPort(int port) {
		
		CentralConfigClientUtil.initHostport(port);
		
	}

	/**
	 * Passes the hostname parameter through as it is, null included. It is called only from the
	 * add-node branch of doGet.
	 */
	private void initHostname(HttpServletRequest request) {
		
		String hostname = request.getParameter(CentralConfigClientConstants.HOST_NAME);
		
		CentralConfigClientUtil.initHostname(hostname);
		
	}

	/**
	 * Accepts a request only when a CCS peer is configured and the request's source
	 * address matches the configured CCS server.
	 */
	boolean validateHost(HttpServletRequest request)
	{
		if(!CentralConfigClientUtil.isPeerConfigured())
		{
			//Fail closed: a CCS peer must be configured before any management action
			//changes this node's state.
			CFLogs.SECURITY_LOG.error("Rejected CCS request: no CCS peer has been configured on this node yet.");
			return false;
		}
		
		return sourceMatchesServer(request, CentralConfigClientUtil.getServer());
	}
	
	/**
	 * Checks that the request's source address is one of the addresses the expected server
	 * host resolves to. A missing source address, a blank expected server, an unresolvable
	 * host or no matching address all reject.
	 */
	boolean sourceMatchesServer(HttpServletRequest request, String expectedServer)
	{
		String remoteAddr = request.getRemoteAddr();
		
		if (remoteAddr != null && expectedServer != null && !expectedServer.isEmpty())
		{
			try
			{
				// Example: if the expected server resolves to two addresses, a source equal to
				// either one is accepted. An UnknownHostException from either lookup is logged and
				// falls through to the rejection below.
				InetAddress actualAddress = InetAddress.getByName(remoteAddr);
				for (InetAddress expectedAddress : InetAddress.getAllByName(expectedServer))
				{
					if (expectedAddress.equals(actualAddress))
					{
						return true;
					}
				}
			}
			catch (UnknownHostException e)
			{
				CFLogs.SECURITY_LOG.error(e);
			}
		}

		// Every path that did not return true ends here, so one log line covers a null source, a
		// blank server, a failed lookup and no match.
		CFLogs.SECURITY_LOG.error("Rejected CCS request: source address " + remoteAddr + " does not match the configured CCS peer " + expectedServer);
		return false;
	}
	
	/**
	 * Compares two non-empty strings with MessageDigest.isEqual so the comparison does not
	 * exit early on the first differing byte. Null or empty values never match.
	 */
	static boolean constantTimeEquals(String a, String b)
	{
		if (a == null || b == null || a.isEmpty() || b.isEmpty())
		{
			return false;
		}
		byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
		byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(aBytes, bBytes);
	}
	
	/**
	 * Rejects when the secretkey parameter is missing or empty, or when no key is configured,
	 * because constantTimeEquals treats null and empty as no match.
	 */
	private boolean validateRequest(HttpServletRequest request)
	{
		String secretKey = request.getParameter(CentralConfigClientConstants.SECRET_KEY);
		return constantTimeEquals(secretKey, CentralConfigClientUtil.getSecretKey());
	}
	
	/**
	 * Runs the key check and records port and context before any source check. Unlike doPost, it
	 * checks neither CCS availability nor the server id. Any Throwable is logged, not rethrown.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		try {
		
			if(!validateRequest(request))
			{
				sendError(response);
				return;
			}
			
			initPort(request.getServerPort());
			
			initContext(request);
			
			String action = request.getParameter(CentralConfigClientConstants.ACTION);
			
			// An add-node request may bootstrap the CCS peer when bootstrapping is allowed.
			boolean isBootstrapAddNode = CentralConfigClientConstants.ADD_NODE.equals(action) && CentralConfigClientUtil.isPeerBootstrapAllowed();
			
			//A bootstrap add-node must come from the server named in its own params;
			//every other request must come from the configured CCS server.
			boolean validSource = isBootstrapAddNode ? sourceMatchesServer(request, request.getParameter(CentralConfigClientConstants.CCS_SERVER)) : validateHost(request);
			if(!validSource)
			{
				sendError(response);
				return;
			}

			// A request that passes the checks but has no action gets an empty response.
			if(null==action)
				return;
			
			if(action.equals(CentralConfigClientConstants.METADATA))
			{
				JsonObject jobj = new JsonObject();
				// The currentversion key is filled from getLoadVersionFrom(), not from
				// getCurrentVersion().
				jobj.put(CentralConfigClientConstants.CCS_CURRENT_VERSION,CentralConfigClientUtil.getLoadVersionFrom());
				jobj.put(CentralConfigClientConstants.CCS_ENABLED,CentralConfigClientUtil.isEnabled());
				jobj.put(CentralConfigClientConstants.CCS_ENV,CentralConfigClientUtil.getEnv());
				jobj.put(CentralConfigClientConstants.CCS_CLUSTER_NAME,CentralConfigClientUtil.getClusterName());
				
				response.getWriter().print(jobj);
				return;
			}
			
			if(action.equals(CentralConfigClientConstants.DISABLE_NODE))
			{
				CFLogs.AUDIT_LOG.info("CCS node disabled via trigger request from " + request.getRemoteAddr());
				CentralConfigClientUtil.setEnabled(CentralConfigClientConstants.DISABLE_NODE_COMMAND);
				return;
			}
			
			if(action.equals(CentralConfigClientConstants.ENABLE_NODE))
			{
				CFLogs.AUDIT_LOG.info("CCS node enabled via trigger request from " + request.getRemoteAddr());
				CentralConfigClientUtil.setEnabled(CentralConfigClientConstants.ENABLE_NODE_COMMAND);
				return;
			}	
			
			// Deleting only disables the node here, with its own audit message.
			if(action.equals(CentralConfigClientConstants.DELETE_NODE))
			{
				CFLogs.AUDIT_LOG.info("CCS node deleted via trigger request from " + request.getRemoteAddr());
				CentralConfigClientUtil.setEnabled(CentralConfigClientConstants.DISABLE_NODE_COMMAND);
				return;
			}
			
			if (action.equals(CentralConfigClientConstants.ADD_NODE))
            {
				//A non-blank server parameter is required.
				String requestedServer = request.getParameter(CentralConfigClientConstants.CCS_SERVER);
				if (requestedServer == null || requestedServer.isBlank())
				{
					CFLogs.SECURITY_LOG.error("Rejected CCS add-node request: missing/blank server parameter from " + request.getRemoteAddr());
					sendError(response);
					return;
				}

				//Once a peer is configured, an add-node request must not change the protocol.
				//A missing, empty or same protocol (case-insensitive) is accepted.
				String requestedProtocol = request.getParameter(CentralConfigClientConstants.CCS_SERVER_PROTOCOL);
				// The protocol check runs before initCCSDetails, so a rejected request leaves the
				// stored server, port and protocol unchanged. Example: a stored https with a
				// requested HTTPS passes, while a requested http is rejected.
				if (CentralConfigClientUtil.isPeerConfigured()
						&& requestedProtocol != null
						&& !requestedProtocol.isEmpty()
						&& !requestedProtocol.equalsIgnoreCase(CentralConfigClientUtil.getCcsServerProtocol()))
				{
					CFLogs.SECURITY_LOG.error("Rejected CCS add-node request: protocol change from "
							+ CentralConfigClientUtil.getCcsServerProtocol() + " to " + requestedProtocol
							+ " while a CCS peer is configured, from " + request.getRemoteAddr());
					sendError(response);
					return;
				}

				CFLogs.AUDIT_LOG.info("CCS peer registered via trigger request from "
						+ request.getRemoteAddr()
						+ ": server=" + request.getParameter(CentralConfigClientConstants.CCS_SERVER)
						+ " port=" + request.getParameter(CentralConfigClientConstants.CCS_PORT)
						+ " protocol=" + requestedProtocol);
            	
            	// The hostname is stored first, then server, port and protocol, so the node is
            	// switched on only after its CCS details are set.
            	initHostname(request);
            	
            	initCCSDetails(request);
            	CentralConfigClientUtil.setEnabled(CentralConfigClientConstants.ENABLE_NODE_COMMAND);
            	return;
	        }
			
			if(action.equals(CentralConfigClientConstants.RELOADALL))
			{
				reloadAllModules();
				return;
			}
			
			// Repeats the key check done at the start. A match returns an empty response, and a
			// mismatch writes the invalidkey body.
			if(action.equals(CentralConfigClientConstants.VALIDATE_KEY))
			{
				if(validateRequest(request))
					return;
				else
				{
					sendError(response);
					return;
				}
			}
			
			if(action.equals(CentralConfigClientConstants.CCS_UP))
			{
				CentralConfigClientUtil.setCCSServerStatus(true);
				return;
			}
			
			if(action.equals(CentralConfigClientConstants.CCS_DOWN))
			{
				CentralConfigClientUtil.setCCSServerStatus(false);
				return;
			}
			
			if(action.equals(CentralConfigClientConstants.RESTART_NODE))
			{
				CentralConfigClientUtil.restartServer();
				return;
			}
			
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}

	}

	/**
	 * Takes the first path segment of the request URI as the context. Example: "/app/ccs" splits
	 * into ["", "app", "ccs"], length 3, giving "app"; "/ccs" splits into length 2 and leaves the
	 * context unset.
	 */
	private void initContext(HttpServletRequest request) {

		if(request.getRequestURI()!=null)
		{
			String[] uriSplit = request.getRequestURI().split("/");
			
			if(uriSplit.length>2)
			{
				String context = uriSplit[1];
				CentralConfigClientUtil.initContext(context);
			}
		}
	}

	/**
	 * Writes {"error":"invalidkey"} for every rejection without setting a status code, so the
	 * caller reads the outcome from the body. A write failure is only printed.
	 */
	private void sendError(HttpServletResponse response) {
		JsonObject jobj = new JsonObject();
		jobj.put("error",CentralConfigClientConstants.INVALID_KEY);
		try {
			response.getWriter().print(jobj);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Stores server and port as given, null included, but keeps the existing protocol when the
	 * parameter is missing or empty.
	 */
	private void initCCSDetails(HttpServletRequest request) {
		 
		String server = request.getParameter(CentralConfigClientConstants.CCS_SERVER);
		String port = request.getParameter(CentralConfigClientConstants.CCS_PORT);
		String protocol = request.getParameter(CentralConfigClientConstants.CCS_SERVER_PROTOCOL);
		CentralConfigClientUtil.setServer(server);
		CentralConfigClientUtil.setPort(port);
		if (protocol != null && !protocol.isEmpty()) {
			CentralConfigClientUtil.setCcsServerProtocol(protocol);
		}
		
	}
	
	/**
	 * An empty module with reloadAll set to true selects every branch below except the NoSQL one,
	 * which only an explicit neo-nosql-datasource.xml matches.
	 */
	public static void reloadAllModules()
	{
		reloadModule("", "", true);
	}

	/**
	 * Collects the services tied to the module name into a set, then stops and restarts each one.
	 * The module must be non-null, since it is compared with equals; body is not read here. A
	 * HashSet keeps one entry per equal service. So a service matched by several branches, such as
	 * the runtime service for neo-runtime.xml and neo-watch.xml, is restarted once during
	 * reloadAll when the factory returns the same instance.
	 */
	public static void reloadModule(String module, String body, boolean reloadAll)
	{
		Set<Service> services = new HashSet<Service>();

		if(module.equals("neo-ai.xml") || reloadAll) {
				services.add(ServiceFactory.getAIService());
			}

		if(module.equals("neo-solr.xml") || reloadAll) {
			services.add(ServiceFactory.getSolrService());
		}
		
		if(module.equals("neo-graphing.xml") || reloadAll) {
			services.add(ServiceFactory.getNewGraphingService());
		}

		if(module.equals("neo-logging.xml") || reloadAll) {
			services.add(ServiceFactory.getLoggingService());
		}

		if(module.equals("neo-runtime.xml") || reloadAll) {
			services.add(ServiceFactory.getRuntimeService());
		}
		
		if(module.equals("neo-watch.xml") || reloadAll) {
			// restart both the runtime and the watch service
			services.add(ServiceFactory.getRuntimeService());
			services.add(ServiceFactory.getWatchService());
		}

		if(module.equals("neo-clientstore.xml") || reloadAll) {
			services.add(ServiceFactory.getClientScopeService());
		}

		if(module.equals("neo-event.xml") || reloadAll) {
			services.add(ServiceFactory.getEventProcessorService());
		}
		
		if(module.equals("neo-mail.xml") || reloadAll) {
			services.add(ServiceFactory.getMailSpoolService());
		}
		
		if(module.equals("neo-metric.xml") || reloadAll) {
			services.add(ServiceFactory.getMetricsService());
		}
		
		if(module.equals("neo-jaxrs.xml") || reloadAll) {
			services.add(ServiceFactory.getJaxRsService());
		}
		
		if(module.equals("neo-websocket.xml") || reloadAll) {
			services.add(ServiceFactory.getWebsocketService());
		}
		
		if(module.equals("neo-document.xml") || reloadAll) {
			services.add(ServiceFactory.getPDFGService());
			services.add(ServiceFactory.getDocumentService());
		}
		
		if(module.equals("neo-datasource.xml") || module.equals("neo-drivers.xml") || reloadAll) {
			services.add(ServiceFactory.getDataSourceService());
		}
		
		if(module.equals("neo-solr.xml") || reloadAll) {
			services.add(ServiceFactory.getSolrService());
		}
		
		if(module.equals("neo-nosql-datasource.xml")) {
			services.add(ServiceFactory.getNoSQLService());
		}
		
		if(module.equals("neo-xmlrpc.xml") || reloadAll) {
			services.add(ServiceFactory.getXmlRpcService());
		}
		
		if(module.equals("neo-cloud-config.xml") || reloadAll) {
			services.add(ServiceFactory.getCloudConfigService());
		}
		
		if(module.equals("neo-cloudcredential.xml") || reloadAll) {
			services.add(ServiceFactory.getVendorCredentialService());
		}
		
		if(module.equals("neo-debug.xml") || reloadAll)
		{
			services.add(ServiceFactory.getDebuggingService());
		}
		
		if(module.equals("neo-monitoring.xml") || reloadAll)
		{
			services.add(ServiceFactory.getMonitoringService());
		}
		
		if(module.equals("neo-archivedeploy.xml") || reloadAll)
		{
			services.add(ServiceFactory.getArchiveDeployService());
		}
		
		if(module.equals("neo-security.xml") || reloadAll) {
			services.add(ServiceFactory.getSecurityService());
		}
		
		if(module.equals("neo-saml.xml") || reloadAll) {
			services.add(ServiceFactory.getSamlService(false));
		}
		
		if(module.equals("license.properties") || reloadAll) {
			services.add(ServiceFactory.getLicenseService());
		}
		
		// The update settings are reloaded directly here rather than through the stop/start loop.
		if(module.equals("neo_updates.xml") || reloadAll) {
			updateUpdateService();
		}
		
		if(module.equals("neo-graphql-config.xml") || module.equals("graphql_serviceconfig.pom") || reloadAll) {
			services.add(ServiceFactory.getGraphQLConfigService(false));
		}
		// HashSet iteration gives no fixed restart order. Null services are skipped. A stop
		// failure is logged and start is still tried. A ServiceException from start is printed and
		// the loop goes on, while any other exception from start leaves the loop and reaches the
		// caller.
		for (Service service : services) {
			
			if(null==service)
				continue;
			
			try {
				service.stop();
			} catch (Throwable t) {
				CFLogs.SERVER_LOG.error(t);
			}

			try {
				service.start();
			} catch (ServiceException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Re-initialises the update service from its own current settings and then stores them,
	 * passing false.
	 */
	private static void updateUpdateService(){
		UpdateService instance = UpdateService.getInstance();
		Map settings = instance.getSettings();
		instance.init(settings);
		instance.store(false);
	}
	
	/**
	 * Wraps the container's config in ServletConfigWrapper before HttpServlet keeps it, so
	 * getServletConfig returns the wrapper.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(new ServletConfigWrapper(config));
	}

}
