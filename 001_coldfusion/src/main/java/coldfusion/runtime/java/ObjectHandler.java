package coldfusion.runtime.java;

import coldfusion.runtime.ExpressionException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a class's public methods and constructors for a call's arguments: exactly, where each
 * argument is already of its parameter's type, or by the page language's rules, where the name
 * ignores case and arguments may be converted; the candidate that needs the fewest conversions wins,
 * then the one converting to the language's own types.
 */
public class ObjectHandler implements Introspectable, Serializable {
    private final Class mClazz;

    public ObjectHandler(Class clazz) {
        mClazz = clazz;
    }

    public Class getmClazz() {
        return mClazz;
    }

    public Method findMethod(String name, Object[] args) {
        return mostSpecific(candidates(mClazz.getMethods(), name, false, args));
    }

    /** Throws MethodNotFoundException when no method of that name takes the arguments. */
    public Method findMethodUsingCFMLRules(String name, Object[] args) {
        Method m = bestConverted(candidates(mClazz.getMethods(), name, true, args), args);
        if (m == null) throw new MethodNotFoundException(name, mClazz, args);
        return m;
    }

    public Constructor findConstructor(Object[] args) {
        return mostSpecific(candidates(mClazz.getConstructors(), null, false, args));
    }

    public Constructor findConstructorUsingCFMLRules(Object[] args) {
        return bestConverted(candidates(mClazz.getConstructors(), null, true, args), args);
    }

    private static <T extends Executable> List<T> candidates(T[] members, String name, boolean loose, Object[] args) {
        List<T> found = new ArrayList<>();
        for (T member : members) {
            if (member.getParameterCount() != args.length) continue;
            if (name != null && !(loose ? member.getName().equalsIgnoreCase(name) : member.getName().equals(name))) continue;
            if (loose || exactCost(member.getParameterTypes(), args) == 0) found.add(member);
        }
        return found;
    }

    /**
     * 0 when every argument is already of its parameter's type (boxing counts as the same type);
     * else 10 for each argument to convert, and 1 more for each that is not converted to one of the
     * language's own types (string, double, boolean).
     */
    static int exactCost(Class[] types, Object[] args) {
        int cost = 0;
        for (int i = 0; i < args.length; i++) {
            Class type = ClassUtility.boxed(types[i]);
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                cost += type == String.class || type == Double.class || type == Boolean.class ? 10 : 11;
            }
        }
        return cost;
    }

    /** Among exact candidates, the one whose parameter types are narrowest. */
    private static <T extends Executable> T mostSpecific(List<T> found) {
        T best = null;
        for (T member : found) {
            if (best == null || narrower(member.getParameterTypes(), best.getParameterTypes())) best = member;
        }
        return best;
    }

    private static boolean narrower(Class[] a, Class[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!ClassUtility.boxed(b[i]).isAssignableFrom(ClassUtility.boxed(a[i]))) return false;
        }
        return true;
    }

    private static <T extends Executable> T bestConverted(List<T> found, Object[] args) {
        T best = null;
        int bestCost = Integer.MAX_VALUE;
        for (T member : found) {
            try {
                ClassUtility.ReInterpret(args, member.getParameterTypes());
            } catch (ExpressionException e) {
                continue;
            }
            int cost = exactCost(member.getParameterTypes(), args);
            if (cost < bestCost || (cost == bestCost && narrower(member.getParameterTypes(), best.getParameterTypes()))) {
                best = member;
                bestCost = cost;
            }
        }
        return best;
    }
}
