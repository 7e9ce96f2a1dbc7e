/*
 * Tests JavaProxyFactory and JavaProxy, which let page code create Java objects and call methods
 * by name with loosely typed arguments that are converted to match an overload. Before each test,
 * a fresh FusionContext and NeoPageContext are linked to each other and bound as current. The
 * context also gets a ServletContext whose only working method maps paths under "/web". The proxy
 * helper hands the factory a property map with the page context and an optional classpath. After
 * each test, the context is unbound and the service-factory restriction is lifted again, because
 * that runtime setting outlives a single test.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import jakarta.servlet.ServletContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JavaProxyTest {
    private NeoPageContext pc;
    private FusionContext fc;

    @BeforeEach
    void bind() {
        fc = new FusionContext();
        pc = new NeoPageContext();
        // The page context and fusion context refer to each other, both ways.
        pc.setFusionContext(fc);
        fc.pageContext = pc;
        // A dynamic proxy where only getRealPath answers: getRealPath("/x") gives "/web/x", and
        // every other method returns null. The page paths set in the tests therefore start with
        // /web.
        fc.application = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getRealPath") ? "/web" + a[0] : null);
        FusionContext.setCurrent(fc);
    }

    @AfterEach
    void unbind() {
        FusionContext.setCurrent(null);
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).setServiceFactoryDisabled(false);
    }

    /**
     * A null classpath means only classes already visible can be loaded; a non-null one adds the
     * listed directories.
     */
    private Invokable proxy(String className, List<String> classpath) throws Throwable {
        Map<String, Object> props = new HashMap<>();
        props.put("pageContext", pc);
        props.put("classpath", classpath);
        return new JavaProxyFactory().getProxy(className, props);
    }

    private Invokable proxy(String className) throws Throwable {
        return proxy(className, null);
    }

    @Test
    void javaObjectsFromPages() throws Throwable {
        Invokable sb = proxy("java.lang.StringBuilder");
        // The name "INIT" in any case runs a constructor and returns the new object, so its
        // toString gives "ab".
        assertEquals("ab", sb.invoke("INIT", new Object[] { "ab" }, pc).toString());
        sb.invoke("append", new Object[] { "c" }, pc);
        // "0" is converted for insert(int, String), the narrowest overload that takes it.
        sb.invoke("insert", new Object[] { "0", "x" }, pc);
        assertEquals("xabc", sb.invoke("toString", new Object[0], pc));
        // charAt yields a char, which comes back as a one-character String, so it equals "c".
        assertEquals("c", sb.invoke("charAt", new Object[] { 3 }, pc));
        assertEquals(42, proxy("java.lang.Integer").invoke("parseInt", new Object[] { "42" }, pc));
        // getClass on a class proxy answers the wrapped class, not the proxy's own class.
        assertEquals(Math.class, proxy("java.lang.Math").invoke("getClass", new Object[0], pc));
        // Method names ignore case, and "2.5" and 1 are converted so that max returns the double
        // 2.5.
        assertEquals(2.5, proxy("java.lang.Math").invoke("MAX", new Object[] { "2.5", 1 }, pc));
        // An instance method on a class proxy creates the object with the no-argument constructor.
        assertEquals(true, proxy("java.util.ArrayList").invoke("isEmpty", new Object[0], pc));
    }

    @Test
    void overloadsAndConversions() throws Throwable {
        Invokable math = proxy("java.lang.Math");
        // "3" and 5 fit the int overload, so the result is the Integer 5.
        assertEquals(5, math.invoke("max", new Object[] { "3", 5 }, pc));
        assertEquals(7L, math.invoke("max", new Object[] { 7L, 2L }, pc));
        // true is accepted as a numeric argument here, and the double overload returns 3.0.
        assertEquals(3.0, math.invoke("max", new Object[] { 3.0, true }, pc));
        Invokable list = proxy("java.util.ArrayList");
        // The single int argument selects the ArrayList(int) constructor.
        list.invoke("init", new Object[] { 4 }, pc);
        // The object returned by the StringBuilder's init is passed on as an argument, and the
        // list then prints as "[p]".
        list.invoke("add", new Object[] { proxy("java.lang.StringBuilder").invoke("init", new Object[] { "p" }, pc) }, pc);
        assertEquals("[p]", list.toString());
        assertEquals("ab", proxy("java.lang.String").invoke("join",
                new Object[] { "", new ArrayList<>(List.of("a", "b")) }, pc));
        // On an interface, a name in another case takes the overload with as many arguments.
        JavaProxy items = (JavaProxy) proxy("java.util.List");
        // An interface proxy gets its object attached here, since it cannot construct one.
        items.setInstance(new ArrayList<>());
        items.invoke("ADD", new Object[] { "b" }, pc);
        // Two arguments select add(int, E), with 0 used as the index, so "a" goes in front of "b".
        items.invoke("ADD", new Object[] { 0, "a" }, pc);
        assertEquals("[a, b]", items.getObject().toString());
    }

    @Test
    void errorsNameTheClassOrMethod() throws Throwable {
        // An unknown class fails when the proxy is created, not on its first call.
        assertTrue(assertThrows(JavaObjectClassNotFoundException.class, () -> proxy("no.such.Type"))
                .getMessage().contains("no.such.Type"));
        assertTrue(assertThrows(MethodNotFoundException.class,
                () -> proxy("java.lang.Math").invoke("noSuch", new Object[] { 1 }, pc)).getMessage().contains("noSuch"));
        // "1.5x" converts to no overload of abs, so the error reports the missing method rather
        // than a number error.
        assertTrue(assertThrows(MethodNotFoundException.class,
                () -> proxy("java.lang.Math").invoke("abs", new Object[] { "1.5x" }, pc)).getMessage().contains("abs"));
        assertEquals("No constructor of java.lang.StringBuilder takes the arguments (java.lang.Object).",
                assertThrows(JavaProxy.NoSuchConstructorException.class,
                        () -> proxy("java.lang.StringBuilder").invoke("init", new Object[] { new Object() }, pc)).getMessage());
        // The conversion succeeds; the NumberFormatException is thrown by parseInt itself and is
        // not wrapped.
        assertThrows(NumberFormatException.class, () -> proxy("java.lang.Integer").invoke("parseInt", new Object[] { "x" }, pc));
        // An instance method needs the no-argument constructor, and Integer has none, unlike
        // ArrayList above.
        assertThrows(JavaObjectInstantiationException.class, () -> proxy("java.lang.Integer").invoke("intValue", new Object[0], pc));
    }

    @Test
    void internalClassesOnlyFromAdministratorPages() throws Throwable {
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).setServiceFactoryDisabled(true);
        fc.setPagePath("/web/app/index.cfm");
        assertTrue(assertThrows(JavaProxyFactory.ColdFusionJavaNotAllowedException.class,
                () -> proxy("coldfusion.runtime.Array")).getMessage().contains("coldfusion.runtime.Array"));
        assertNotNull(proxy("java.lang.String"));
        fc.setPagePath("/web/CFIDE/admin.cfm");
        assertNotNull(proxy("coldfusion.runtime.Array"));
        fc.setPagePath("/web/app/WEB-INF/tasks.cfm");
        assertNotNull(proxy("coldfusion.runtime.Array"));
        // The lowercase cfide path is allowed too, so the folder check ignores case.
        fc.setPagePath("/web/cfide/admin.cfm");
        assertNotNull(proxy("coldfusion.runtime.Array"));
    }

    @Test
    void surviveSerializationAndRecheckAccess() throws Throwable {
        JavaProxy list = (JavaProxy) proxy("java.util.ArrayList");
        // The list is created and filled before serialization, so the copy carries the element and
        // its size is 1.
        list.invoke("init", new Object[0], pc);
        list.invoke("add", new Object[] { "x" }, pc);
        JavaProxy copy = (JavaProxy) roundTrip(list);
        assertEquals(1, copy.invoke("size", new Object[0], pc));

        // Serialized while access is still open; after restriction, getObject checks again against
        // the current page and refuses. toString still gives the class name without that check.
        JavaProxy internal = (JavaProxy) roundTrip(new JavaProxy(new coldfusion.runtime.Array()));
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).setServiceFactoryDisabled(true);
        fc.setPagePath("/web/app/index.cfm");
        assertThrows(JavaProxyFactory.ColdFusionJavaNotAllowedException.class, internal::getObject);
        assertEquals("coldfusion.runtime.Array", internal.toString());
    }

    @Test
    void classesFromTheApplicationClasspath(@TempDir Path dir) throws Throwable {
        Path source = Files.writeString(dir.resolve("Greeter.java"),
                "public class Greeter { public String greet(String n) { return \"hi \" + n; } }");
        // The system compiler writes Greeter.class next to the source, and 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        Invokable greeter = proxy("Greeter", List.of(dir.toString()));
        assertEquals("hi you", greeter.invoke("greet", new Object[] { "you" }, pc));
        // Without the classpath entry, the same name cannot be found.
        assertThrows(JavaObjectClassNotFoundException.class, () -> proxy("Greeter"));
    }

    /**
     * Java serialization to bytes and back yields a separate object. The output stream is closed,
     * which flushes it, before its bytes are read.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
