package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreCollectionGroup;

import com.google.cloud.firestore.CollectionGroup;

public class FirestoreCollectionGroupImpl implements FirestoreCollectionGroup {
    private final CollectionGroup group;

    public FirestoreCollectionGroupImpl(CollectionGroup group) {
        this.group = group;
    }
}
