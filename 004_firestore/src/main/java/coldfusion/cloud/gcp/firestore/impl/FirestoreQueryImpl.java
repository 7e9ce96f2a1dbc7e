package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreQuery;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.runtime.async.Future;

import com.google.cloud.firestore.Query;

public class FirestoreQueryImpl implements FirestoreQuery {
    private final Query query;

    public FirestoreQueryImpl(Query query) {
        this.query = query;
    }

    public Future get() {
        // A runtime failure starting the query comes out as a Firestore exception; the snapshot is
        // converted only when the future is read.
        return FirestoreDocumentReferenceImpl.handled(() -> new Future(query.get(), FirestoreUtils.getQuerySnapshotStruct()));
    }
}
