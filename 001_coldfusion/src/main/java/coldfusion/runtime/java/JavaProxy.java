/*
 * Wraps a Java class, and optionally an instance of it, so CFML code can call its constructors and
 * methods by name through invoke. invoke treats "init" as a constructor call and answers a
 * no-argument getClass directly. Any other name is resolved through the cached reflector, first by
 * exact lookup, then by a case-insensitive interface scan or the CFML conversion rules. An
 * instance method called before any object exists first builds one with the no-argument
 * constructor. A proxy built from a JavaProxyWrapper runs the factory's access checks before each
 * use, and serialization writes such a wrapper in place of the proxy.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.DotNetAssemblyNotRegisteredException;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.JavaProxyWrapper;
import coldfusion.runtime.ObjectException;
import coldfusion.runtime.dotnet.DotNetDynamicClassLoader;

import jakarta.servlet.jsp.PageContext;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JavaProxy implements Invokable, Serializable
{
	protected Object mObject;
	protected Class mClazz;
	/**
	 * Arguments passed to the last successful reflective call. invoke sets it to null first, so it
	 * stays null after a failed call and after init or getClass.
	 */
	private Object[] mOutArgs = new Object[0];
	protected Introspectable mReflector;
	private MemoryTrackerProxy memoryTrackerProxy;
	private String name;

	/**
	 * Only the JavaProxyWrapper constructor sets this, so proxies made from a class or an object
	 * skip the checks in authorizeUse. Being transient, it is not part of the serialized form.
	 */
	private transient boolean useRequiresAuthorization;

	public JavaProxy (Class clazz)
	{
		mClazz = clazz;
		// The reflector comes from ReflectionCache for this class; invoke later casts it to
		// ObjectHandler.
		this.mReflector = ReflectionCache.get(mClazz);
	}

	public JavaProxy (Object object)
	{
		mClazz = object.getClass();
		mObject= object;
		this.mReflector = ReflectionCache.get(mClazz);
	}

	public JavaProxy(JavaProxyWrapper jProxyWrapper)
	{
		this(jProxyWrapper.getMClazz());
		mObject = jProxyWrapper.getMObject();
		useRequiresAuthorization = true;
	}

	/**
	 * Leaves every field null, so a subclass must set mClazz and mReflector before invoke or
	 * getClazz is used.
	 */
	protected JavaProxy()
	{

	}

	public Object getObject()
	{
		authorizeUse();
		return mObject;
	}

	public Class getClazz()
	{
		authorizeUse();
		return mClazz;
	}

	public void setInstance(Object o)
	{
		authorizeUse();
		mObject= o;
	}

	/**
	 * Checks run only when the flag is set and the thread has a current FusionContext. They cover
	 * the proxy's class, the wrapped object's runtime class and, when the object is itself a
	 * Class, that class too, and then the CreateObject permission. Any refusal is thrown straight
	 * out of the calling getter, setter or invoke.
	 */
	private void authorizeUse() 
	{
		FusionContext fusionContext = useRequiresAuthorization ? FusionContext.getCurrent() : null ;
		if (fusionContext == null)
		{
			return;
		}

		JavaProxyFactory.checkInternalClassAccess(fusionContext, mClazz.getName());

		if (this.mObject != null) {
			JavaProxyFactory.checkInternalClassAccess(fusionContext, mObject.getClass().getName());

			if (this.mObject instanceof Class) {

				JavaProxyFactory.checkInternalClassAccess(fusionContext, ((Class) this.mObject).getName());
			}

		}

		
		JavaProxyFactory.checkCreateJavaObjectPermission(fusionContext);
	}

	public Object invoke(String methodName, Object[] args, PageContext pageContext)
													throws Throwable
	{
	
		authorizeUse();
	
		RequestMonitorEventProcessor.onFunctionStart(methodName,null, true);

		// Arguments are unwrapped before lookup so that method matching sees plain Java values.
		Object[] UnwrappedArgs = ClassUtility.UnWrap(mClazz, args);

		Object result = null;
		this.mOutArgs = null;


		// "init" matches in any case and replaces any existing instance. It returns the new object
		// directly, before the wrapping, memory-tracker and monitor steps at the end.
		if (methodName.equalsIgnoreCase("init")) {
			
			mObject = CreateObject( UnwrappedArgs);
			return mObject;

		}
		else if (methodName.equals("getClass") && args.length == 0)
		{
			return mClazz;
		}


		Method m;

		ObjectHandler handler = (ObjectHandler) mReflector;
		m = handler.findMethod(methodName, UnwrappedArgs);

		if (m != null)		
		{
			//It's a Java method.
			
			if(mObject == null && !Modifier.isStatic(m.getModifiers()) ) { // implicit createObject
				createObjectWithDefaultConstructor();
			}
			
			try
			{
				//Reflexively invoke the method.
				result = m.invoke(mObject, UnwrappedArgs);
				mOutArgs = UnwrappedArgs;
			}
			catch (InvocationTargetException ie)
			{
				// The exception thrown by the Java method itself is recorded with the target
				// object and rethrown unwrapped.
				ExceptionCache.push( mObject, ie.getTargetException() );
				throw ie.getTargetException();
			}
			catch (Exception e)
			{
				ExceptionCache.push( mObject, e );
				// Reflection failures other than a throwing target, such as access or argument
				// errors, are wrapped with the method name.
				throw new MethodExecutionException(methodName, e);
			}
		}
		else
		{
		
			//Nothing was returned by the call to findMethod; fall back to looser lookups.
			Class clazz = handler.getmClazz( );

			// .NET classes skip the interface scan and go straight to the CFML rules.
			if(clazz.getClassLoader() instanceof DotNetDynamicClassLoader)
				m = handler.findMethodUsingCFMLRules(methodName, UnwrappedArgs);
			else if(handler.getmClazz().isInterface()){

				/** 
				 * Since this is not a .Net class, check
				 * if we could find the method in declared methods with exact match.
				 * In case of interfaces getDeclaredMethods are only those of it, so we don't need to do matching with parents.
				*/
				for (Method method : handler.getmClazz().getDeclaredMethods()) {
		  
				 // Interface methods are matched by name, ignoring case, and accepted on the first
				 // declaration that takes as many arguments, each already of its parameter's type.
				 if(method.getName().equalsIgnoreCase(methodName) && method.getParameterCount() == UnwrappedArgs.length
						&& ObjectHandler.exactCost(method.getParameterTypes(), UnwrappedArgs) == 0){
				  m = method;
				  break;
				 }   
				}
			}else
				m = handler.findMethodUsingCFMLRules(methodName, UnwrappedArgs);

			// findMethodUsingCFMLRules throws MethodNotFoundException when nothing fits; when the
			// interface lookup finds no exact match, the CFML conversion rules choose the method.
			if (m == null)
				m = handler.findMethodUsingCFMLRules(methodName, UnwrappedArgs);
			if(mObject == null && !Modifier.isStatic(m.getModifiers()) ) { // implicit createObject
				createObjectWithDefaultConstructor();
			}

			try
			{
				// Arguments are converted to the parameter types of the method the CFML rules
				// chose. A conversion failure is caught below like a failed call.
				Object[] cfargs = ClassUtility.ReInterpret(UnwrappedArgs, m.getParameterTypes());

                // Only public methods are made accessible; a SecurityException leaves the call to
                // fail normally if access is denied.
                if (Modifier.isPublic(m.getModifiers())) {
					try{
						//allow invoking public methods declared in non-public classes; ignored if not permitted
						m.setAccessible(true);
					}catch(SecurityException ex){}
				}


				result = m.invoke(mObject, cfargs);
				mOutArgs = cfargs;
			}
			catch (InvocationTargetException ie)
			{
				ExceptionCache.push( mObject, ie.getTargetException() );
				throw ie.getTargetException();
			}
			catch (Exception e)
			{
				ExceptionCache.push( mObject, e );
				throw new MethodExecutionException(methodName, e);
			}
		}

		// The memory tracker hears only about successful method calls, never init or getClass.
		if (memoryTrackerProxy != null)
		{
			memoryTrackerProxy.onReplace(this.getName(), this.mObject, null);
		}

		result = ClassUtility.wrapCustom(result);
		RequestMonitorEventProcessor.onFunctionEnd(methodName, null, TagAttributeList.getInstance("method", methodName).addTagAttribute("isExternal", Boolean.TRUE).getTagAttributes(), true);
		return result;
	}

	public Object[] getOutArgs()
	{
		return mOutArgs;
	}

	/**
	 * Tries an exact constructor match first, then one reachable through CFML conversion, stores
	 * the new instance in mObject and returns it. A constructor's own exception is rethrown
	 * unwrapped. An ExpressionException from argument conversion becomes a
	 * ParameterConversionException, and a .NET class-not-found error becomes
	 * DotNetAssemblyNotRegisteredException. Any other failure becomes
	 * JavaObjectInstantiationException.
	 */
	private Object CreateObject(Object [] args) throws Throwable
	{
		Constructor c;

		c =  this.mReflector.findConstructor(args);

		if (c == null)
		{
			// no exact match; try a constructor reachable through CFML conversion rules
			c = this.mReflector.findConstructorUsingCFMLRules(args);
			if (c == null)
			{
				throw new NoSuchConstructorException(mClazz, args);
			}
			else
			{
				try
				{
					Object[] cfargs = ClassUtility.ReInterpret(args, c.getParameterTypes());
					mObject = c.newInstance(cfargs);
				}
				catch (InvocationTargetException e)
				{
					throw e.getTargetException();
				}
				catch (ExpressionException ee)
				{
					throw new ParameterConversionException("init", ee);
				}
				catch (Exception e)
				{
				    // The .NET exception is recognised by its class name string rather than by
				    // instanceof.
				    if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException"))
                    {
                        throw new coldfusion.runtime.DotNetAssemblyNotRegisteredException(e);
                    }
				    else 
				    {
					    throw new JavaObjectInstantiationException(e);
				    }
				}
			}
		}
		else
		{
			try
			{
				mObject = c.newInstance(args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getTargetException();
			}
			catch (Exception e)
			{
			    if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException"))
                {
                    throw new coldfusion.runtime.DotNetAssemblyNotRegisteredException(e);
                }
			    else 
			    {
				    throw new JavaObjectInstantiationException(e);
			    }
			}
		}
		return mObject;
	}

	/**
	 * Needs a declared no-argument constructor. Its absence or any failure surfaces as
	 * JavaObjectInstantiationException with the flag true, except the .NET class-not-found case.
	 */
	private Object createObjectWithDefaultConstructor() {
		try
		{
			mObject= mClazz.getDeclaredConstructor().newInstance();	
		}
		catch (Exception e)
		{
		    if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException"))
                {
                    throw new coldfusion.runtime.DotNetAssemblyNotRegisteredException(e);
                }
		    else 
		    {
			    throw new JavaObjectInstantiationException(true,e);
		    }
		}

		return mObject;
	}

	/**
	 * argTypes lists the runtime class of each argument. For example, ("a", null, 5) gives
	 * "java.lang.String, null, java.lang.Integer", and no arguments give "".
	 */
	public static class NoSuchConstructorException extends ObjectException
	{
		public String argTypes;
		private Class clazz;

		public String getClassName( )
		{
			return clazz.getName( );
		}
		NoSuchConstructorException(Class clazz, Object[] args)
		{
			this.clazz = clazz;
			if (args.length > 0)
			{
				StringBuffer bArgTypes = new StringBuffer();
				for (int i = 0; i < args.length; i++)
				{
					if (i > 0)
						bArgTypes.append(", ");
					bArgTypes.append(args[i] == null ? "null" : args[i].getClass().getName());
				}
				this.argTypes = bArgTypes.toString();
			}
			else
			{
				this.argTypes = "";
			}
		}
	}

	/**
	 * With no instance this returns "Undefined". If the access check throws a RuntimeException,
	 * only the class name is returned and the object's own toString is not called.
	 */
	public String toString ()
	{
		if (mObject == null)
			return ("Undefined");
		else {
		    try {
		        authorizeUse();
		    } catch (RuntimeException exception) {
		        //this case occurs when java object creation is blocked for the current application.
		        return this.mClazz.getName();
            }
			return mObject.toString();
		}
	}

	public MemoryTrackerProxy getMemoryTrackerProxy()
	{
		return memoryTrackerProxy;
	}

	public void setMemoryTrackerProxy(MemoryTrackerProxy memoryTrackerProxy)
	{
		this.memoryTrackerProxy = memoryTrackerProxy;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Serialization writes a wrapper carrying only the class and the object. The name, memory
	 * tracker, out-args and reflector are not carried.
	 */
	public Object writeReplace() throws NotSerializableException
	{
		JavaProxyWrapper jProxyWrapper = new JavaProxyWrapper( );

		jProxyWrapper.setMClazz(this.mClazz);
		jProxyWrapper.setMObject(this.mObject);

		return jProxyWrapper;
	}

}
