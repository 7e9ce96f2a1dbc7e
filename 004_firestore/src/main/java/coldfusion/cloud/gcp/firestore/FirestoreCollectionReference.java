package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.async.Future;

import java.util.Map;

/** A Firestore collection. */
public interface FirestoreCollectionReference extends FirestoreQuery {
    /**
     * id names a document of this collection, not a full path.
     */
    FirestoreDocumentReference document(String id);

    /** Adds a document with a new id; the future gives its reference. */
    Future add(Map<String, Object> data);
}
