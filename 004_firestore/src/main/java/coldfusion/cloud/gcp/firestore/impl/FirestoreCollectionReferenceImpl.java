package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreCollectionReference;

import com.google.cloud.firestore.CollectionReference;

public class FirestoreCollectionReferenceImpl implements FirestoreCollectionReference {
    private final CollectionReference reference;

    public FirestoreCollectionReferenceImpl(CollectionReference reference) {
        this.reference = reference;
    }

    public String getPath() {
        return reference.getPath();
    }
}
