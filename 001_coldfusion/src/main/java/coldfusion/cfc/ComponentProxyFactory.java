package coldfusion.cfc;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.java.JavaObjectClassNotFoundException;
import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes component instances from component names. A component is compiled to a CFPage subclass
 * whose class name is the component's dotted name; a path under the web root ("/shop/Cart.cfc")
 * reads as the dotted name ("shop.Cart"), and a name without a package is also looked for in each
 * package of the page's import list.
 */
public final class ComponentProxyFactory {
    private ComponentProxyFactory() {
    }

    public static TemplateProxy getProxy(String name, NeoPageContext pageContext, List<String> importList, Object owner)
            throws ReflectiveOperationException {
        // "/shop/Cart.CFC" becomes "shop.Cart": the suffix is dropped ignoring case, leading
        // slashes are removed, and the remaining slashes become dots.
        String dotted = name.replaceFirst("(?i)\\.cfc$", "").replaceAll("^/+", "").replace('/', '.');
        List<String> candidates = new ArrayList<>();
        candidates.add(dotted);
        // Import packages are tried after the bare name, in list order.
        if (importList != null) for (String pkg : importList) candidates.add(pkg + "." + dotted);
        // The runtime service must be a RuntimeServiceImpl, or this cast throws
        // ClassCastException.
        Map<String, Class<?>> cache = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getComponentCache();
        // The key is the whole candidate list, e.g. "[Cart, shop.Cart]", so one name under
        // different imports is cached separately.
        Class<?> type = cache.get(candidates.toString());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The first candidate that loads and extends CFPage wins. A class of that name that is not
        // a CFPage is passed over.
        for (int i = 0; type == null && i < candidates.size(); i++) {
            try {
                // Loading also runs the class's static initializers.
                Class<?> found = Class.forName(candidates.get(i), true, loader);
                if (CFPage.class.isAssignableFrom(found)) type = found;
            } catch (ClassNotFoundException e) {
                // not in this package: try the next
            }
        }
        // The cause lists every name tried, in order.
        if (type == null) throw new JavaObjectClassNotFoundException(name, new ClassNotFoundException(String.join(", ", candidates)));
        cache.put(candidates.toString(), type);
        // Only the class is cached. Each call makes a new instance through the no-argument
        // constructor.
        CFPage component = (CFPage) type.getDeclaredConstructor().newInstance();
        // The page context is set before the proxy is handed out.
        component.pageContext = pageContext;
        return new TemplateProxy(component);
    }
}
