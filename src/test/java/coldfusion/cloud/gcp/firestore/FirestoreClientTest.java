package coldfusion.cloud.gcp.firestore;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.codecs.FirestoreSerializer;
import coldfusion.cloud.gcp.firestore.config.FirestoreConfig;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.impl.FirestoreClientImpl;
import coldfusion.cloud.gcp.firestore.impl.FirestoreCollectionReferenceImpl;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentReferenceImpl;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentSnapshot;
import coldfusion.cloud.gcp.firestore.impl.FirestoreQueryImpl;
import coldfusion.cloud.gcp.firestore.impl.FirestoreQuerySnapshot;
import coldfusion.cloud.gcp.firestore.impl.FirestoreTransactionImpl;
import coldfusion.filter.FusionContext;
import coldfusion.gcp.ServiceAccountKey;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBigDecimal;
import coldfusion.runtime.CFBigInteger;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.MethodUnsupportedParameterException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import com.google.api.gax.rpc.FailedPreconditionException;
import com.google.cloud.Timestamp;
import com.google.cloud.firestore.Blob;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.FirestoreOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The Firestore client against the in-memory Firestore server on 127.0.0.1. */
class FirestoreClientTest {
    @TempDir
    static Path dir;
    static FakeFirestoreServer server;
    static FirestoreClientImpl client;
    static Firestore direct;

    @BeforeAll
    static void start() throws Exception {
        server = new FakeFirestoreServer();
        // The credential uses a service account key written into the temp dir for test-project;
        // the config sends calls to the fake server's host.
        client = new FirestoreClientImpl(new GCPCredential(null, ServiceAccountKey.write(dir, "test-project").toString()),
                new FirestoreConfig(server.getHost()));
        // setEmulatorHost points the direct client at the same fake server, so both clients see
        // one data set.
        direct = FirestoreOptions.newBuilder().setProjectId("test-project").setEmulatorHost(server.getHost()).build().getService();
        // get() waits for each seed write, so the books exist before any test runs.
        direct.collection("books").document("b1").set(Map.of("title", "Dune", "pages", 412L)).get();
        direct.collection("books").document("b2").set(Map.of("title", "Emma", "pages", 474L)).get();
    }

    @AfterAll
    static void stop() throws Exception {
        direct.close();
        server.close();
    }

    @AfterEach
    void leave() {
        FusionContext.setCurrent(null);
    }

    /**
     * Wraps items in a page Array, the collection type getAll expects.
     */
    private static Array array(Object... items) {
        Array array = new Array();
        array.addAll(List.of(items));
        return array;
    }

    @Test
    @SuppressWarnings("unchecked")
    void referencesReadsAndTransactions() throws Throwable {
        assertNotNull(client.collection("books"));
        assertNotNull(client.collectionGroup("books"));
        assertNotNull(client.batch());
        FirestoreDocumentReference b1 = client.document("books/b1");
        // Results keep the order of the references; the missing b3 answers a snapshot whose
        // exists() is false instead of failing.
        List<FirestoreDocumentSnapshot> read = (List<FirestoreDocumentSnapshot>) client.getAll(array(b1, client.document("books/b3"))).get();
        assertEquals(412L, read.get(0).getData().get("pages"));
        assertFalse(read.get(1).exists());
        // The second array is a field mask, so only title comes back.
        List<FirestoreDocumentSnapshot> masked = (List<FirestoreDocumentSnapshot>) client.getAll(array(b1), array("title")).get();
        assertEquals(Map.of("title", "Dune"), Map.copyOf(masked.get(0).getData()));
        assertEquals("books", ((FirestoreCollectionReferenceImpl) client.listCollections().get(0)).getPath());

        // runTransaction runs the page function inside a request; the function asserts that one is
        // current.
        FusionContext request = new FusionContext();
        request.pageContext = new NeoPageContext();
        FusionContext.setCurrent(request);
        UDFMethod addPage = new UDFMethod() {
            public String getName() { return "addPage"; }
            public Object runFunction(CFPage page, Object[] args) throws Exception {
                assertNotNull(FusionContext.getCurrent(), "the function runs in the request");
                FirestoreTransactionImpl tx = (FirestoreTransactionImpl) args[0];
                // Reads through the transaction, so the write is based on the value the
                // transaction holds: 412 here.
                long pages = (Long) tx.get((FirestoreDocumentReferenceImpl) b1).getData().get("pages");
                Struct data = new Struct();
                data.put("title", "Dune");
                // A CFLong is stored as a Firestore integer, which the direct client reads back
                // with getLong.
                data.put("pages", new CFLong(pages + 1));
                tx.set((FirestoreDocumentReferenceImpl) b1, data);
                return pages + 1;
            }
        };
        // The function's result becomes the value of runTransaction's future: 412 + 1 = 413.
        assertEquals(413L, client.runTransaction(addPage).get());
        assertEquals(413L, direct.document("books/b1").get().get().getLong("pages"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchesQueriesAndPreconditions() throws Throwable {
        FirestoreCollectionReference shelf = client.collection("shelf");
        FirestoreDocumentReference a = shelf.document("a"), b = shelf.document("b");
        // add creates a document with a generated id and answers its reference, which the batch
        // deletes below.
        FirestoreDocumentReference added = (FirestoreDocumentReference) shelf.add(Map.of("title", "Ulysses")).get();
        // Four writes in one commit answer one write time each: set a, set b, update a, delete
        // added.
        List<OleDateTime> times = (List<OleDateTime>) client.batch().set(a, Map.of("title", "Ada", "year", new CFLong(1969)))
                .set(b, Map.of("title", "Beloved")).update(a, Map.of("year", new CFLong(1970))).delete(added).commit().get();
        assertEquals(4, times.size());
        // The update after the set turned year 1969 into 1970; CFLong values read back as Long.
        assertEquals(Map.of("title", "Ada", "year", 1970L), Map.copyOf(((FirestoreDocumentSnapshot) a.get().get()).getData()));
        assertFalse(((FirestoreDocumentSnapshot) added.get().get()).exists());

        FirestoreQuerySnapshot onShelf = (FirestoreQuerySnapshot) shelf.get().get();
        // Only a and b remain on the shelf, since the added document was deleted in the batch.
        assertEquals(2, onShelf.size());
        client.document("shelf/a/notes/n1").set(Map.of("text", "first")).get();
        client.document("shelf/b/notes/n2").set(Map.of("text", "second")).get();
        // A collection group query finds notes under both shelf documents.
        assertEquals(2, ((FirestoreQuerySnapshot) client.collectionGroup("notes").get().get()).size());

        // update answers its write time, which serves as a precondition next.
        OleDateTime updated = (OleDateTime) b.update(Map.of("title", "Jazz")).get();
        // times.get(1) is the time of b's set in the batch; b has been updated since, so an update
        // tied to that time must fail.
        assertThrows(FailedPreconditionException.class, () -> b.update(Map.of("title", "Sula"), times.get(1)).get());
        // Deleting with the current update time matches, so the delete succeeds.
        b.delete(updated).get();
        assertFalse(((FirestoreDocumentSnapshot) b.get().get()).exists());
    }

    @Test
    void invalidArgumentsAreRefused() {
        // An empty path fails validation, and the ValidationException is wrapped in
        // GCPFirestoreException.
        assertInstanceOf(ValidationException.class, assertThrows(GCPFirestoreException.class, () -> client.collection("")).getCause());
        // books/b1 has two segments and names a document, so it is no collection; books has one
        // and is no document.
        assertTrue(assertThrows(GCPFirestoreException.class, () -> client.collection("books/b1")).getMessage().startsWith("The collection path is not valid"));
        assertTrue(assertThrows(GCPFirestoreException.class, () -> client.document("books")).getMessage().startsWith("The document path is not valid"));
        // A path of only spaces and a slash is refused.
        assertThrows(GCPFirestoreException.class, () -> client.collectionGroup(" / "));
        assertEquals("The document references must not be null.", assertThrows(GCPFirestoreException.class, () -> client.getAll(null)).getMessage());
        // Plain strings are not references, so getAll refuses them as an unsupported parameter.
        assertInstanceOf(MethodUnsupportedParameterException.class,
                assertThrows(GCPFirestoreException.class, () -> client.getAll(array("books/b1"))).getCause());
        assertEquals("The transaction function must not be null.", assertThrows(GCPFirestoreException.class, () -> client.runTransaction(null)).getMessage());
    }

    @Test
    void pageValuesBecomeFirestoreValues() {
        Struct nested = new Struct();
        nested.put("count", new CFInteger(3));
        // One map holding each page type the serializer converts, including a nested Struct and a
        // list.
        Map<String, Object> value = FirestoreSerializer.serializeMap(Map.of("int", new CFInteger(5), "long", new CFLong(6), "double", new CFDouble(1.5),
                "decimal", new CFBigDecimal(new BigDecimal("2.25")), "big", new CFBigInteger(new BigInteger("12345678901234567890")),
                "flag", new CFBoolean(true), "when", new OleDateTime(100, 5000), "bytes", new byte[] { 1, 2 },
                "nested", nested, "list", List.of(new CFInteger(1), "two")));
        // Each page wrapper becomes its plain Java value: CFInteger to Integer, CFLong to Long,
        // CFDouble to Double, and so on.
        assertEquals(5, value.get("int"));
        assertEquals(6L, value.get("long"));
        assertEquals(1.5, value.get("double"));
        assertEquals(new BigDecimal("2.25"), value.get("decimal"));
        assertEquals(new BigInteger("12345678901234567890"), value.get("big"));
        assertEquals(true, value.get("flag"));
        // OleDateTime(100, 5000) is expected to become the Timestamp of 100 seconds and 5000
        // nanoseconds.
        assertEquals(Timestamp.ofTimeSecondsAndNanos(100, 5000), value.get("when"));
        assertEquals(Blob.fromBytes(new byte[] { 1, 2 }), value.get("bytes"));
        // Nested Structs and lists are converted element by element.
        assertEquals(Map.of("count", 3), value.get("nested"));
        assertEquals(List.of(1, "two"), value.get("list"));
        // A document reference is stored as a Firestore reference, while a collection reference is
        // refused.
        assertInstanceOf(DocumentReference.class, FirestoreSerializer.serializeCFTypes(client.document("books/b1")));
        assertEquals("A collection reference cannot be stored in a document.",
                assertThrows(GCPFirestoreException.class, () -> FirestoreSerializer.serializeCFTypes(client.collection("books"))).getMessage());
    }

    @Test
    void querySnapshots() throws Exception {
        // Wraps a snapshot taken by the direct client of the two seeded books.
        FirestoreQuerySnapshot snapshot = new FirestoreQuerySnapshot(direct.collection("books").get().get());
        assertEquals(2, snapshot.size());
        // Read time must fall within a minute of now, which allows for call delay and clock drift.
        assertTrue(Math.abs(snapshot.getReadTime().getTime() - System.currentTimeMillis()) < 60000);
        assertInstanceOf(FirestoreQueryImpl.class, snapshot.getQuery());
        assertEquals(2, snapshot.getDocuments().size());
        assertInstanceOf(FirestoreDocumentSnapshot.class, snapshot.getDocuments().get(0));
        // In this single read, each of the two documents is reported as a change.
        assertEquals(2, snapshot.getDocumentChanges().size());
    }
}
