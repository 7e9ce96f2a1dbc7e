package coldfusion.runtime.java;

import java.lang.reflect.Constructor;

/** What the runtime knows of a class's constructors. */
public interface Introspectable {
    /** The constructor whose parameters take the arguments as they are, or null. */
    Constructor findConstructor(Object[] args);

    /** The constructor whose parameters take the arguments after conversion, or null. */
    Constructor findConstructorUsingCFMLRules(Object[] args);
}
