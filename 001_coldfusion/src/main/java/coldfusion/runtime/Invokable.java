package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

/** A value whose methods a page can call by name. */
public interface Invokable {
    /**
     * Any Throwable may escape, so callers must handle errors, not only exceptions.
     */
    Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable;
}
