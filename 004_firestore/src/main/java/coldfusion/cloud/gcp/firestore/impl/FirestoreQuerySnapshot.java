/*
 * Wraps an SDK QuerySnapshot for ColdFusion callers and converts its results on demand. Each
 * getter reads the stored snapshot and builds new wrapper objects, so repeated calls return fresh
 * arrays rather than a cached copy. The read time becomes an OleDateTime via
 * FirestoreUtils.getPrecisedDate.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreQuery;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.QuerySnapshot;

public class FirestoreQuerySnapshot {

    private final QuerySnapshot querySnapshot;

    public FirestoreQuerySnapshot(QuerySnapshot querySnapshot) {
        this.querySnapshot = querySnapshot;
    }

    /**
     * Package-private, so only classes in this package can reach the raw SDK snapshot.
     */
    QuerySnapshot getQuerySnapshot() {
        return querySnapshot;
    }

    public int size() {
        return getQuerySnapshot().size();
    }

    public OleDateTime getReadTime() {
        Timestamp ts = getQuerySnapshot().getReadTime();
        return FirestoreUtils.getPrecisedDate(ts);
    }

    public FirestoreQuery getQuery() {
        return new FirestoreQueryImpl(getQuerySnapshot().getQuery());
    }

    public Array getDocuments() {
        Array documents = new Array();
        // Documents are wrapped in the snapshot's order, one FirestoreDocumentSnapshot each.
        getQuerySnapshot().getDocuments().forEach(documentSnapshot -> {
            documents.addElement(new FirestoreDocumentSnapshot(documentSnapshot));
        });
        return documents;
    }

    public Array getDocumentChanges() {
        Array documentChanges = new Array();
        getQuerySnapshot().getDocumentChanges().forEach(documentChange -> {
            documentChanges.addElement(new FirestoreDocumentChange(documentChange));
        });
        return documentChanges;
    }
}
