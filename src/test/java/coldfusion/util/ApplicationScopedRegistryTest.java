/*
 * Tests how ApplicationScopedRegistry splits its entries by the current FusionContext. enter()
 * makes a context with the given application and page paths current, and every call after it works
 * on that context's partition.
 */
package coldfusion.util;

import coldfusion.filter.FusionContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ApplicationScopedRegistryTest {
    private static void enter(String applicationPath, String pagePath) {
        FusionContext fc = new FusionContext();
        fc.setApplicationPath(applicationPath);
        fc.setPagePath(pagePath);
        FusionContext.setCurrent(fc);
    }

    @AfterEach
    void leave() {
        FusionContext.setCurrent(null);
    }

    @Test
    void keepsEntriesApartPerApplication() {
        ApplicationScopedRegistry<String, String> registry = new ApplicationScopedRegistry<>();
        enter("/apps/one", "/apps/one/index.cfm");
        registry.put("parser", "one");
        enter("/apps/two", "/apps/two/index.cfm");
        // Application two cannot see application one's entry.
        assertNull(registry.get("parser"));
        registry.put("parser", "two");
        assertEquals(Set.of("parser"), registry.keySet());
        enter("/apps/one", "/apps/one/other.cfm");
        assertEquals("one", registry.get("parser"));
        // There are two partitions, one for each application path.
        assertEquals(2, registry.partitionCount());
        assertEquals("one", registry.remove("parser"));
        // Removing a partition's last entry drops the partition itself.
        assertEquals(1, registry.partitionCount());
        assertTrue(registry.isEmpty());
    }

    @Test
    void withoutApplicationPathUsesPageDirectoryThenSharedPartition() {
        ApplicationScopedRegistry<String, Integer> registry = new ApplicationScopedRegistry<>();
        // An empty application path counts the same as none, so the page's directory /site/a keys
        // the partition. Another page there sees the entry; a page in /site/b does not.
        enter("", "/site/a/page.cfm");
        registry.put("k", 1);
        enter(null, "/site/a/other.cfm");
        assertEquals(1, registry.get("k"));
        enter(null, "/site/b/page.cfm");
        assertFalse(registry.containsKey("k"));
        // With no current context, entries go to a shared partition, which a page path without a
        // directory also reaches.
        FusionContext.setCurrent(null);
        registry.put("k", 3);
        enter(null, "page.cfm");
        assertEquals(3, registry.get("k"));
        registry.clear();
        assertEquals(0, registry.size());
        // clear() empties and drops only the current, shared partition; the /site/a one stays.
        assertEquals(1, registry.partitionCount());
    }
}
