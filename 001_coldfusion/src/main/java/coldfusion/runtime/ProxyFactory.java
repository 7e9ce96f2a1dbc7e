package coldfusion.runtime;

import java.util.Map;

/** Makes the proxies through which pages reach objects of one kind. */
public abstract class ProxyFactory {
    /**
     * Any Throwable may escape, so callers must handle errors as well as exceptions.
     */
    public abstract Invokable getProxy(String name, Map propMap) throws Throwable;
}
