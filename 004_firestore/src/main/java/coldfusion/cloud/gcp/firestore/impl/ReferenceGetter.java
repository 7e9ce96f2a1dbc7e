package coldfusion.cloud.gcp.firestore.impl;

import com.google.cloud.firestore.DocumentReference;

/** The library's reference inside a document reference, for code outside this package. */
public final class ReferenceGetter {
    private ReferenceGetter() {
    }

    /**
     * Exists because getReference is package-private in FirestoreDocumentReferenceImpl.
     */
    public static DocumentReference getDocumentReference(FirestoreDocumentReferenceImpl reference) {
        return reference.getReference();
    }
}
