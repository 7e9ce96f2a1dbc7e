package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreTransaction;
import coldfusion.cloud.gcp.firestore.codecs.FirestoreSerializer;

import com.google.cloud.firestore.Transaction;

import java.util.Map;
import java.util.concurrent.ExecutionException;

/** The transaction a page function runs in: it reads documents and sets them. */
public class FirestoreTransactionImpl implements FirestoreTransaction {
    private final Transaction transaction;

    public FirestoreTransactionImpl(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * document must be a FirestoreDocumentReferenceImpl; the read blocks this thread, and its
     * failures arrive as ExecutionException or InterruptedException, unconverted.
     */
    public FirestoreDocumentSnapshot get(FirestoreDocumentReferenceImpl document) throws ExecutionException, InterruptedException {
        return new FirestoreDocumentSnapshot(transaction.get(document.getReference()).get());
    }

    /** Replaces the document's fields with data (page values converted) when the transaction commits. */
    public void set(FirestoreDocumentReferenceImpl document, Map<String, Object> data) {
        // Takes effect only when the transaction commits.
        transaction.set(document.getReference(), FirestoreSerializer.serializeMap(data));
    }
}
