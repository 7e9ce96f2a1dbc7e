package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.async.Future;

import java.util.Map;

/** A batch of writes to Firestore, committed together. Each write gives the batch back. */
public interface FirestoreWriteBatch {
    /**
     * Nothing is written until commit; the batch's writes succeed or fail together.
     */
    FirestoreWriteBatch set(FirestoreDocumentReference document, Map<String, Object> data);

    FirestoreWriteBatch update(FirestoreDocumentReference document, Map<String, Object> data);

    /**
     * lastUpdateTime is a precondition: the commit fails if the document has changed since that
     * time.
     */
    FirestoreWriteBatch update(FirestoreDocumentReference document, Map<String, Object> data, OleDateTime lastUpdateTime);

    FirestoreWriteBatch delete(FirestoreDocumentReference document);

    FirestoreWriteBatch delete(FirestoreDocumentReference document, OleDateTime lastUpdateTime);

    /** Commits the writes; the future gives their update times, in order. */
    Future commit();
}
