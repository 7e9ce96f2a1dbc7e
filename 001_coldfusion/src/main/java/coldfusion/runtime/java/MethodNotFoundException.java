package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

import java.util.Arrays;

/** No public method of the name takes the arguments, even after conversion. */
public class MethodNotFoundException extends ObjectException {
    public String method;
    public String className;
    public String argTypes;

    public MethodNotFoundException(String method, Class clazz, Object[] args) {
        this.method = method;
        this.className = clazz.getName();
        this.argTypes = Arrays.toString(Arrays.stream(args).map(a -> a == null ? "null" : a.getClass().getName()).toArray());
    }
}
