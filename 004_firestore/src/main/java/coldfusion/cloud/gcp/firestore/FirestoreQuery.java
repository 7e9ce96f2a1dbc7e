package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.async.Future;

/** A Firestore query. */
public interface FirestoreQuery {
    /** The query's result, a FirestoreQuerySnapshot. */
    Future get();
}
