package coldfusion.runtime.dotnet;

import java.net.URL;
import java.net.URLClassLoader;

/** The loader of classes generated for .NET assemblies. */
public class DotNetDynamicClassLoader extends URLClassLoader {
    public DotNetDynamicClassLoader(URL[] urls, ClassLoader parent) {
        // Standard URLClassLoader delegation: parent is asked first, then urls in order.
        super(urls, parent);
    }
}
