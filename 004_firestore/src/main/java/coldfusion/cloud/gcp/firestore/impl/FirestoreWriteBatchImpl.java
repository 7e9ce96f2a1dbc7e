/*
 * Adapts a library write batch to the page-facing one. Each set, update and delete goes through
 * write, which unwraps the document to the library reference, queues the write on the batch and
 * returns this batch, so calls chain. Nothing is sent until commit. Failures while queuing,
 * including data validation in serialize, come out as Firestore exceptions through handled.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.FirestoreWriteBatch;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.async.Future;

import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.WriteBatch;

import java.util.Map;
import java.util.function.Consumer;

public class FirestoreWriteBatchImpl implements FirestoreWriteBatch {
    private final WriteBatch batch;

    public FirestoreWriteBatchImpl(WriteBatch batch) {
        this.batch = batch;
    }

    /** Adds the write to the document to the batch. */
    private FirestoreWriteBatch write(FirestoreDocumentReference document, Consumer<DocumentReference> write) {
        return FirestoreDocumentReferenceImpl.handled(() -> {
            // The cast needs a FirestoreDocumentReferenceImpl; any other implementation throws
            // ClassCastException, which handled converts like any other failure.
            write.accept(((FirestoreDocumentReferenceImpl) document).getReference());
            return this;
        });
    }

    public FirestoreWriteBatch set(FirestoreDocumentReference document, Map<String, Object> data) {
        return write(document, reference -> batch.set(reference, FirestoreDocumentReferenceImpl.serialize(data, "set")));
    }

    public FirestoreWriteBatch update(FirestoreDocumentReference document, Map<String, Object> data) {
        return write(document, reference -> batch.update(reference, FirestoreDocumentReferenceImpl.serialize(data, "update")));
    }

    public FirestoreWriteBatch update(FirestoreDocumentReference document, Map<String, Object> data, OleDateTime lastUpdateTime) {
        return write(document, reference -> batch.update(reference, FirestoreDocumentReferenceImpl.serialize(data, "update"),
                FirestoreUtils.getPrecondition(lastUpdateTime)));
    }

    public FirestoreWriteBatch delete(FirestoreDocumentReference document) {
        return write(document, batch::delete);
    }

    public FirestoreWriteBatch delete(FirestoreDocumentReference document, OleDateTime lastUpdateTime) {
        return write(document, reference -> batch.delete(reference, FirestoreUtils.getPrecondition(lastUpdateTime)));
    }

    public Future commit() {
        // The page Future converts the list of write results, one per queued write in queue order,
        // when it is read.
        return FirestoreDocumentReferenceImpl.handled(() -> new Future(batch.commit(), FirestoreUtils.getWriteResultListConverter()));
    }
}
