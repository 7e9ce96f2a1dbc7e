package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;

import com.google.cloud.firestore.DocumentReference;

public class FirestoreDocumentReferenceImpl implements FirestoreDocumentReference {
    private final DocumentReference reference;

    public FirestoreDocumentReferenceImpl(DocumentReference reference) {
        this.reference = reference;
    }

    DocumentReference getReference() {
        return reference;
    }
}
