/*
 * Adapts a library document reference to the page-facing one. Reads and writes are started on the
 * library, which returns its own futures. Each future is wrapped in a page Future with a converter
 * from FirestoreUtils, which runs when the page reads the result. Data passes through serialize
 * before any write, and each library call goes through handled, which the other classes of this
 * package also use.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.codecs.FirestoreSerializer;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.async.Future;

import com.google.api.core.ApiFuture;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.WriteResult;

import java.util.Map;
import java.util.function.Supplier;

public class FirestoreDocumentReferenceImpl implements FirestoreDocumentReference {
    private final DocumentReference reference;

    public FirestoreDocumentReferenceImpl(DocumentReference reference) {
        this.reference = reference;
    }

    /**
     * Package-private: the batch and transaction classes and ReferenceGetter unwrap the library
     * reference through it.
     */
    DocumentReference getReference() {
        return reference;
    }

    /** The document data, checked and converted to Firestore values, for the write named functionName. */
    static Map<String, Object> serialize(Map<String, Object> data, String functionName) {
        FirestoreUtils.validateDocumentData(data, functionName);
        return FirestoreSerializer.serializeMap(data);
    }

    /** The call's result; its failure turned into a Firestore exception, as the client's are. */
    static <T> T handled(Supplier<T> call) {
        try {
            return call.get();
        } catch (RuntimeException e) {
            // Validation in serialize runs inside the supplier, so a RuntimeException it throws is
            // converted here as well.
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        }
    }

    public Future get() {
        return handled(() -> new Future(reference.get(), FirestoreUtils.getDocumentSnapshotStruct()));
    }

    /**
     * Shared by each write: the library's write future becomes a page Future whose value the
     * write-result converter turns into the page's result.
     */
    private static Future written(Supplier<ApiFuture<WriteResult>> write) {
        return handled(() -> new Future(write.get(), FirestoreUtils.getWriteResultConverter()));
    }

    public Future set(Map<String, Object> data) {
        return written(() -> reference.set(serialize(data, "set")));
    }

    public Future update(Map<String, Object> data) {
        return written(() -> reference.update(serialize(data, "update")));
    }

    public Future update(Map<String, Object> data, OleDateTime lastUpdateTime) {
        return written(() -> reference.update(serialize(data, "update"), FirestoreUtils.getPrecondition(lastUpdateTime)));
    }

    public Future delete() {
        return written(reference::delete);
    }

    public Future delete(OleDateTime lastUpdateTime) {
        return written(() -> reference.delete(FirestoreUtils.getPrecondition(lastUpdateTime)));
    }
}
