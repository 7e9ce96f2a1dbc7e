/*
 * Creates JavaProxy objects from class names and holds the access checks that
 * JavaProxy.authorizeUse also calls. getProxy first checks the name against the internal-class
 * rule. Names outside "coldfusion." load through the application class loader when there is one,
 * and everything else through the thread context loader. With a security manager installed it also
 * checks the CreateObject permission and loads context-loader classes inside doPrivileged.
 * getAppClassLoader waits out any refresh of the application's loader helper.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppClassLoaderHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.ObjectException;
import coldfusion.runtime.ProxyFactory;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Java proxy factory.
 */
public class JavaProxyFactory extends ProxyFactory
{
	/**
	 * Returns a Java proxy for the specified class name.
	 */
	public Invokable getProxy(String className, Map propMap) throws Throwable
	{
		// propMap must hold a NeoPageContext under "pageContext"; a missing entry fails with a
		// NullPointerException.
		NeoPageContext pageContext = (NeoPageContext) propMap.get("pageContext");
		FusionContext fusionContext = pageContext.getFusionContext();

		// restrict access to internal coldfusion classes
		checkInternalClassAccess(fusionContext, className);

		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();

			// The application scope is looked up from the thread's current FusionContext, not from
			// the one on the page context.
			ApplicationScope app = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());

			ClassLoader appClassLoader =getAppClassLoader(app,(List<String>)propMap.get("classpath"));

			if (System.getSecurityManager() == null) {

				// "coldfusion." classes always come from the context loader, so the application
				// class path cannot supply classes under that prefix.
				if (appClassLoader != null && !className.startsWith("coldfusion.")) {
					return new JavaProxy(appClassLoader.loadClass(className));
				} else {
					return new JavaProxy(cl.loadClass(className));
				}

			} else {


				checkCreateJavaObjectPermission(fusionContext);

				if (appClassLoader != null && !className.startsWith("coldfusion.")) {
					return new JavaProxy(appClassLoader.loadClass(className));
				} else {
					// The load runs with this code's own permissions instead of those of the
					// calling page.
					return (Invokable) AccessController.doPrivileged(new PrivilegedExceptionAction()
					{
						public Object run() throws Exception
						{
							return new JavaProxy(cl.loadClass(className));
						}
					});
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new JavaObjectClassNotFoundException(className, e);
		}
		catch (AccessControlException ace)
		{
			// AccessControlException is a RuntimeException, so this catch must stay ahead of the
			// general Exception catch to pass it through unchanged.
			throw ace;
		}
		catch (NoClassDefFoundError | Exception ex)
		{
			// Linkage errors and any other failure while loading or building the proxy are
			// reported as an instantiation failure.
			throw new JavaObjectInstantiationException(ex);
		}
	}

	public static void authorizeJavaClassAccess(FusionContext fusionContext, String className)
	{
		checkInternalClassAccess(fusionContext, className);

		checkCreateJavaObjectPermission(fusionContext);
	}

	/**
	 * Applies only to "coldfusion." names and only while the runtime service reports the service
	 * factory disabled. coldfusion.cfc.CFCProxy is always allowed, and other internal classes only
	 * from pages under /CFIDE or under WEB-INF. On Windows both paths are uppercased. For example,
	 * a CFIDE real path of C:\web\CFIDE becomes "C:\WEB\CFIDE\" and matches a page at
	 * c:\web\cfide\x.cfm.
	 */
	static void checkInternalClassAccess(FusionContext fusionContext, String className) {
		if (className.startsWith("coldfusion."))
		{
			if (ServiceFactory.getRuntimeService().isServiceFactoryDisabled()) {

				if (!className.equals("coldfusion.cfc.CFCProxy")) {

					String pagepath = getPagePath(fusionContext);

					// Without a page path the request cannot prove where it runs from, so access
					// is refused.
					if (pagepath == null) {
						throw new ColdFusionJavaNotAllowedException(className);
					}

					// /CFIDE
					boolean allowed = false;
					String cfide = fusionContext.getRealPath("/CFIDE");

					// The trailing separator stops a sibling folder such as /CFIDEX from passing
					// the prefix test.
					if (!cfide.endsWith(File.separator)) {
						cfide = cfide+File.separatorChar;
					}

					if (SystemInfo.isWindows()) {
						cfide = cfide.toUpperCase();
					}

					if (pagepath.startsWith(cfide)) {
						allowed = true;
					}

					// WEB-INF
					if (!allowed && RuntimeServiceImpl.isWebInfPath(pagepath)) {
						allowed = true;
					}

					// Paths are case-sensitive off Windows, so a lowercase /cfide folder is
					// checked as well.
					if (!allowed && !SystemInfo.isWindows()) {
						String cfide2 = fusionContext.getRealPath("/cfide");

						if (!cfide2.endsWith(File.separator)) {
							cfide2 = cfide2+File.separatorChar;
						}

						if (pagepath.startsWith(cfide2)) {
							allowed = true;
						}
					}

					if (!allowed) {
						throw new ColdFusionJavaNotAllowedException(className);
					}
				}
			}
		}
	}

	/**
	 * Pages under WEB-INF skip the permission check; a null page path always gets the check.
	 */
	static void checkCreateJavaObjectPermission(FusionContext fusionContext)
	{
		String pagepath = getPagePath(fusionContext);
		if ((pagepath == null) || (!RuntimeServiceImpl.isWebInfPath(pagepath))) {
			// Check the security manager to see if we have the
			// required java.security.Permission.
			ServiceFactory.getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_JAVA_OBJECT);
		}
	}

	private static String getPagePath(FusionContext fusionContext)
	{
		// Uppercasing on Windows makes the later prefix comparisons case-insensitive there.
		String pagepath = (fusionContext == null) ? null : fusionContext.getPagePath();
		if (pagepath != null && SystemInfo.isWindows()) {
			pagepath = pagepath.toUpperCase();
		}
		return pagepath;
	}

	public static class ColdFusionJavaNotAllowedException extends ObjectException
	{
		public String classname;
		public ColdFusionJavaNotAllowedException(String classname)
		{
			this.classname = classname;
		}
	}

	/**
	 * With an application scope, this waits on the helper's lock while a refresh runs and swallows
	 * interrupts. It returns null when the scope has no helper. Without an application, a new
	 * helper is built on every call.
	 */
	public static ClassLoader getAppClassLoader(ApplicationScope app,List<String> customPaths) {
		ClassLoader appClassLoader = null;
		//check if the application class loader helper is available
		if (app != null) {
			AppClassLoaderHelper appClassLoaderHelper = app.getAppClassLoaderHelper();
			if(appClassLoaderHelper != null) {
				synchronized (appClassLoaderHelper.getLockObject()) { 

					while(appClassLoaderHelper.isRefreshing()) { 
						try {
								appClassLoaderHelper.getLockObject().wait();
						} catch(InterruptedException ie){}
					}
					// Still under the lock, so no refresh begins between the wait ending and this call.
					appClassLoader = appClassLoaderHelper.getClassLoader(customPaths);
				}	
			}
		} else { // application context is not set

			AppClassLoaderHelper appClassLoaderHelper = new AppClassLoaderHelper();
			appClassLoader = appClassLoaderHelper.getClassLoader(customPaths);
		}
		return appClassLoader;
	}

	public static ClassLoader getAppClassLoader(ApplicationScope app) {
		// Uses no extra class-path entries.
		return getAppClassLoader(app,Collections.emptyList());
	}
	
}
