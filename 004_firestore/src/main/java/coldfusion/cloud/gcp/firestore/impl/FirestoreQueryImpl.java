package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreQuery;

import com.google.cloud.firestore.Query;

public class FirestoreQueryImpl implements FirestoreQuery {
    private final Query query;

    public FirestoreQueryImpl(Query query) {
        this.query = query;
    }
}
