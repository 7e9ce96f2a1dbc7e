/*
 * Declares what a page can do with one Firestore database: get write batches and references to
 * collections, collection groups and documents, fetch an array of document references as a future,
 * list collections, and run a page function as a transaction.
 */
package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.Array;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;

/** A Firestore database as pages use it. */
public interface FirestoreClient {
    FirestoreWriteBatch batch();

    FirestoreCollectionReference collection(String path);

    FirestoreCollectionGroup collectionGroup(String id);

    FirestoreDocumentReference document(String path);

    Future getAll(Array documentReferences);

    Future getAll(Array documentReferences, Array fieldMask);

    Array listCollections();

    Future runTransaction(UDFMethod updateFunction);

    Future runTransaction(UDFMethod updateFunction, int retryAttempts);
}
