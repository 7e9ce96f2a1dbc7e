package coldfusion.runtime;

import coldfusion.runtime.java.JavaProxy;

import java.io.Serializable;

/** The serialized form of a JavaProxy: its class and instance. It reads back as a new JavaProxy. */
public class JavaProxyWrapper implements Serializable {
    private Class mClazz;
    private Object mObject;

    public Class getMClazz() {
        return mClazz;
    }

    public void setMClazz(Class clazz) {
        mClazz = clazz;
    }

    public Object getMObject() {
        return mObject;
    }

    public void setMObject(Object object) {
        mObject = object;
    }

    /**
     * Serialization calls this on reading, so readers get a new JavaProxy built from this wrapper,
     * never the wrapper itself.
     */
    protected Object readResolve() {
        return new JavaProxy(this);
    }
}
