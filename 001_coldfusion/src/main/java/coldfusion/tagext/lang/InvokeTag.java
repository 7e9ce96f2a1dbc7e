/*
 * Runs one function call for a page tag and can store the result under a return-variable name. The
 * callee is a component (given by name or as a TemplateProxy), a web service reached through a
 * ServiceProxy, or a function looked up in the page context by the method name. Setters record the
 * attributes and arguments, doStartTag checks the mix of authentication attributes, and doEndTag
 * picks the target and calls it through CFPage. Named arguments collect in args and positional
 * ones in argsObject; in the component and web-service paths a non-null argsObject is used instead
 * of args. Every doEndTag ends by reporting the method to onTagEnd and calling release, so the
 * instance starts empty for its next use.
 */
package coldfusion.tagext.lang;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.server.XmlRpcService;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.RuntimeWrapper;
import coldfusion.xml.rpc.ServiceProxy;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyTag;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvokeTag extends GenericTag implements BodyTag
{
	private static final GenericTagPermission tp = new GenericTagPermission ("cfinvoke");
  private String method;
  /**
   * Named arguments, filled by setArgument and by map-valued attribute or argument collections; a
   * later put with the same key overwrites the earlier value.
   */
  private Map args;
  /**
   * Positional arguments taken from an array or List argumentCollection.
   */
  private Object[] argsObject;
  private String resultName;
  private Object webservice;
  private Object component;
  private String username;
  private String password;
  private String proxyServer;
  private String proxyPort;
  private String proxyUser;
  private String proxyPassword;
  /**
   * Zero means no timeout was given. doEndTag rejects any other value when no web service is set,
   * and rejects a negative value when one is.
   */
  private int timeout = 0;
  private String port;
  private boolean refreshWSDL = false;
  private String wsdl2javaArgs;
  private String wsversion;
  /**
   * Set when a web-service call starts, so the completion log line can report the elapsed
   * milliseconds.
   */
  private long startTime = 0;
  private String workstation;
  private String ntlmdomain;
  private String authtype;

  protected static final String BASIC_AUTH = "BASIC";
  protected static final String NTLM_AUTH = "NTLM";
  	
  private static Logger webserviceLog = ServiceFactory.getLoggingService().getLogger("coldfusion.webservice");

  /**
   * Resets all attribute fields to their initial values. doEndTag calls this from its finally
   * block, so no attribute state carries over once doEndTag has run.
   */
  public void release() {
    super.release();
    method = null;
    args = null;
    argsObject = null;
    resultName = null;
    webservice = null;
    component = null;
    username = null;
    password = null;
    proxyServer = null;
    proxyPort = null;
    proxyUser = null;
    proxyPassword = null;
    timeout = 0;
    port = null;
    refreshWSDL = false;
    wsdl2javaArgs = null;
    wsversion = null;
    startTime = 0;
    workstation = null;
    ntlmdomain = null;
    authtype = null;
  }

  protected Permission getPermission()
  {
	return tp;
  }

  public void setReturnVariable(String s) {
    resultName = s;
  }

  public void setWebservice(Object s) {
    webservice = s;
  }

  public Object getWebservice() {
    return webservice;
  }

  public void setUsername(String u) {
    username = u;
  }

  public String getUsername() {
    return username;
  }

  public void setPassword(String p) {
    password = p;
  }

  protected String getPassword() {
    return password;
  }

  public void setProxyServer(String proxyServer) {
    this.proxyServer = proxyServer;
  }

  public String getProxyServer() {
    return proxyServer;
  }

  /**
   * Held as a String, the form passed on by setParams and put into the proxy properties map; 8080
   * becomes "8080". A non-null value without a web service is rejected in doEndTag.
   */
  public void setProxyPort(int proxyPort) {
    this.proxyPort = Integer.toString(proxyPort);
  }

  public String getProxyPort() {
    return proxyPort;
  }

  public void setProxyUser(String proxyUser) {
    this.proxyUser = proxyUser;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setServicePort(String p) {
    this.port = p;
  }

  public void setMethod(String s) {
    method = s;
  }

  public void setRefreshWSDL(boolean b) {
    refreshWSDL = b;
  }

  public void setWsdl2JavaArgs(String s) {
    wsdl2javaArgs = s;
  }

  public void setWsversion(String s) {
    wsversion = s;
  }

  /**
   * Merges every entry of the map into args and creates the collection on first use; an existing
   * key is overwritten.
   */
  public void setAttributecollection(Map m) {

    if (args == null) {
      args = new AttributeCollection();
    }
    args.putAll(m);
  }

  public void setComponent(Object c) {
    component = c;
  }

  /**
   * An Object[] is kept as is and a List is copied to an array, both as positional arguments. Any
   * other value is cast to Map and merged as named arguments. A later array or List replaces an
   * earlier one rather than adding to it.
   */
  public void setArgumentCollection(Object m) {
    if (m instanceof Object[]) {
      this.argsObject = (Object[]) m;
    }
    else if (m instanceof List) {
      this.argsObject = (((List)m).toArray());
    }
    else {
    setAttributecollection((Map) m);
  }
  }


  protected void setArgument(String name, Object value) {

    if (args == null) {
      args = new AttributeCollection();
    }
    args.put(name, value);
  }

  /**
   * Gets workstation attribute.
   *
   * @return
   * 		Returns <code>String</code> value of workstation attribute.
   */
  public String getWorkstation() {
    return workstation;
  }

  /**
   * Sets workstation to the value supplied as argument.
   *
   * @param workstation
   * 		Is a <code>String</code> which is set as workstation.
   */
  public void setWorkstation(String workstation) {
    this.workstation = workstation;
  }

  /**
   * Gets authtype attribute.
   *
   * @return
   * 		Returns <code>String</code> value of authtype attribute.
   */
  public String getAuthtype() {
    return authtype;
  }

  /**
   * Sets authtype to the value supplied as argument.
   *
   * @param authtype
   * 		Is a <code>String</code> which is set as authenticationtype.
   */
  public void setAuthtype(String authtype) {
  	// Null, "none", BASIC and NTLM are accepted in any letter case. For example "ntlm" is stored
  	// unchanged, while "digest" throws before the field is assigned.
  	if(authtype!=null && !authtype.equalsIgnoreCase("none") && !authtype.equalsIgnoreCase(BASIC_AUTH) 
  			&& !authtype.equalsIgnoreCase(NTLM_AUTH))
  		throw new UnsupportedAuthenticationTypeException();
    this.authtype = authtype;
  }

  /**
   * Gets ntlmdomain attribute.
   *
   * @return
   * 		Returns <code>String</code> value of ntlmdomain attribute.
   */
  public String getNtlmdomain() {
    return ntlmdomain;
  }

  /**
   * Sets ntlmdomain to the value supplied as argument.
   *
   * @param ntlmdomain
   * 		Is a <code>String</code> which is set as ntlmdomain.
   */
  public void setNtlmdomain(String ntlmdomain) {
    this.ntlmdomain = ntlmdomain;
  }

  /**
   * The body is buffered; the call itself happens in doEndTag.
   */
  public int doStartTag() throws JspException {
    onTagStart();
    validateParams();
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Basic authentication takes no NTLM extras: with authtype "basic", a non-null ntlmdomain or
   * workstation throws UnsupportedAttributeException. NTLM, "none" and null pass unchecked.
   */
  private void validateParams(){
    if(authtype!=null){
  	  if(BASIC_AUTH.equalsIgnoreCase(authtype)){
  		if((ntlmdomain !=null || workstation != null))
	  		throw new UnsupportedAttributeException();
  	  }
    }
  }

  /**
   * Routing order is component first, then webservice, then a page-level function. A tag with both
   * component and webservice set therefore calls the component.
   */
  public int doEndTag() throws JspException {

    CFPage page = (CFPage) pageContext.getPage();
    Object result = null;
    // Proxy and timeout attributes only apply to web services, so they are rejected before the
    // method check when no service is given.
    if(webservice == null){
    	if(proxyServer != null || proxyPort != null) {
    		throw new InvalidProxyAttributeException();
    	}
    	
    	if(this.timeout != 0) {
    		throw new InvalidTimeoutAttributeException();
    	}
    }
    
    try {

	      if (method == null) {
	        throw new RequiredAttributesException("CFINVOKE", "method");
	      }

	      // Makes args non-null so every later branch can read it or remove keys from it.
	      if (args == null) {
	        args = new AttributeCollection();
	      }

	      if (component != null) {
	        String attrClass = component.getClass().getName();
	        // A String names a component, which is created through ComponentProxyFactory with the
	        // page's import list. An existing TemplateProxy is called directly, and any other type
	        // throws InvalidComponentAttributeValueException.
	        if (attrClass.equals("java.lang.String")) {
	          Object instance = ComponentProxyFactory.getProxy((String) component, (NeoPageContext) pageContext, page.importList, null);
		      if(argsObject == null)
		        result = page._invoke(instance, method, args);
		      else
		    	result = page._invoke(instance, method, argsObject);
	        }
	        else if (component instanceof TemplateProxy){
		      if(argsObject == null)
		        result = page._invoke(component, method, args);
		      else
		        result = page._invoke(component, method, argsObject);
	        }
	        else {
	          throw new InvalidComponentAttributeValueException();
	        }
  	      }
	      else if (webservice != null) {
		        webserviceLog.info("Starting Web service request.");
		        startTime = System.currentTimeMillis();

		        // Drops keys that match this tag's own attribute names so they are not sent as
		        // service arguments. After this, proxyServer and proxyPort must be given together,
		        // or MissingProxyAttributeException names the one that is absent.
		        args.remove("webservice");
	            args.remove("method");
	            args.remove("returnVariable");
	            args.remove("servicePort");
	            args.remove("refreshWSDL");
	            args.remove("wsversion");
	            args.remove("wsdl2javaargs");

		        //check for errors
		        if (proxyServer != null && proxyPort == null)
		          throw new MissingProxyAttributeException("proxyPort", "proxyServer");
		        else if (proxyServer == null && proxyPort != null)
		          throw new MissingProxyAttributeException("proxyServer", "proxyPort");
		        // Zero passes as unset; only a negative value is rejected.
		        if (this.timeout < 0) {
		        	throw new BadTimeoutException(this.timeout);
		        }

		        // A ServiceProxy supplied by the caller gets this tag's settings and is invoked,
		        // but it is not closed here. Only the proxy created below is closed.
		        if (webservice instanceof ServiceProxy)	{
		          ServiceProxy proxy = (ServiceProxy) webservice;

		          setParams(proxy);

  	    	      if(argsObject == null)
			        result = page._invoke(proxy, method, args);
			      else
			        result = page._invoke(proxy, method, argsObject);

			      webserviceLog.info("Web service request completed {Time taken="+(System.currentTimeMillis()-startTime)+" ms}");
		        }

		        else if (webservice != null) {

		          // Any other value is used as a service location through toString. All connection
		          // settings, null ones included, go into a properties map that XmlRpcService uses
		          // to build the proxy.
		          Map props = new HashMap();
		          props.put("username", username);
		          props.put("password", password);
		          props.put("timeout", new Integer(timeout));
		          props.put("port", port);
		          props.put("wsdl2javaargs", wsdl2javaArgs);
		          props.put("wsversion", wsversion);
		          props.put("proxyserver", proxyServer);
		          props.put("proxyport", proxyPort);
		          props.put("proxyuser", proxyUser);
		          props.put("proxypassword", proxyPassword);
		          props.put("authtype", authtype);
		          props.put("ntlmdomain", ntlmdomain);
		          props.put("workstation", workstation);
		          // The key is present only when a refresh was requested.
		          if (refreshWSDL)
		            props.put("refreshwsdl", Boolean.TRUE);

		          webserviceLog.info("Creating Web service proxy {url='"  + webservice.toString() + "'}");
		          XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService(true);
		          ServiceProxy proxy = (ServiceProxy) xmlRpcService.getWebServiceProxy(webservice.toString(), props);

		          //need to close the proxy after the webservice invocation.
		          try {
		          	// The finally block logs the elapsed time and closes the proxy even if the
		          	// call throws.
		          	setParams(proxy);

    		      	if(argsObject == null)
			           result = page._invoke(proxy, method, args);
			        else
		              result = page._invoke(proxy, method, argsObject);
			      } finally {
			      	webserviceLog.info("Web service request completed {Time taken="+(System.currentTimeMillis()-startTime)+" ms}");
		      		proxy.close();
			      }

		        } else {
		          throw new coldfusion.tagext.validation.RequiredAttributesException("CFINVOKE", "service");
		        }
		      }
	      else {
	        // With no component or service, the method name is looked up in the page context and
	        // the value found is invoked as a function. args was created above, so when argsObject
	        // is set, the named arguments are passed along with the positional ones.
	        if (argsObject == null) {
               result = CFPage._invokeUDF(pageContext.getAttribute(method), method, page, args);
	        }
	        else if (args != null)
	          result = CFPage._invokeUDF(pageContext.getAttribute(method), method, page, argsObject, args);
	        else
                result = CFPage._invokeUDF(pageContext.getAttribute(method), method, page, argsObject);
      }

      // Without a return variable, the result is discarded.
      if (resultName != null) {
        pageContext.setAttribute(resultName, result);
      }

    }
	catch(RuntimeException exc) {
    	// Unchecked exceptions, including this tag's ApplicationException subclasses, propagate
    	// unchanged.
    	throw exc;
	}
    catch(Throwable exc) {
    	// Any other Throwable is wrapped in RuntimeWrapper.
    	throw new coldfusion.util.RuntimeWrapper(exc);
	}
    finally {
      // Runs on success and on failure. The method name, passed through convertUpperCase, is
      // reported to onTagEnd, and then release clears every attribute.
      List<TagAttribute> tagAttributes = captureAttributes(Arrays.asList(new String[] {"method"}), Arrays.asList(new String[] {convertUpperCase(method)}));    	
      onTagEnd(tagAttributes);
      release();
    }

    return EVAL_PAGE;
  }

  /**
   * Copies connection settings onto a proxy before the call. The timeout is always copied, zero
   * included. Credentials are copied only when username is non-empty, and the password goes with
   * them even if null. Proxy user and password are copied only when a proxy server is set and
   * proxyUser is non-null, and authtype only when it was given.
   */
  private void setParams(ServiceProxy proxy) {
    proxy.setTimeout(timeout);

    if (username != null && username.length() > 0){
      proxy.setUsername(username);
      proxy.setPassword(password);
    }

    if (proxyServer != null) {
      proxy.setProxyServer(proxyServer);
      proxy.setProxyPort(proxyPort);
      if (proxyUser != null) {
        proxy.setProxyUser(proxyUser);
        proxy.setProxyPassword(proxyPassword);
      }
    }
    
    if(authtype !=null) {
    	proxy.setAuthype(authtype);
    }
  }

  public static class InvalidComponentAttributeValueException extends ApplicationException
  {
  	InvalidComponentAttributeValueException()
  	{
  		super();
  	}
  }

  public static class InvalidProxyAttributeException extends ApplicationException
  {
  	InvalidProxyAttributeException()
  	{
  		super();
  	}
  }

  public static class InvalidTimeoutAttributeException extends ApplicationException
  {
  	InvalidTimeoutAttributeException()
  	{
  		super();
  	}
  }

  /**
   * Keeps the rejected timeout value in a public field.
   */
  public static class BadTimeoutException extends ApplicationException
  {
  	public int timeout;

  	BadTimeoutException(int timeout)
  	{
  		this.timeout = timeout;
  	}
  }

  /**
   * Records which of proxyServer and proxyPort was absent and which was given.
   */
  public static class MissingProxyAttributeException extends ApplicationException
  {
  	private String missingAttribute;
  	private String givenAttribute;

  	MissingProxyAttributeException (String missingAttribute, String givenAttribute)
  	{
  		super();
  		this.missingAttribute = missingAttribute;
  		this.givenAttribute = givenAttribute;
  	}

  	public String getMissingAttribute()
  	{
  		return missingAttribute;
  	}

  	public String getGivenAttribute()
  	{
  		return givenAttribute;
  	}
  }

  /**
   * These are inner, non-static classes, so each instance is created with an enclosing tag, as
   * setAuthtype and validateParams do.
   */
  public class UnsupportedAuthenticationTypeException extends ApplicationException{
  	private static final long serialVersionUID = 1L;
  };
  public class UnsupportedAttributeException extends ApplicationException{
  	private static final long serialVersionUID = 1L;
  };
}
