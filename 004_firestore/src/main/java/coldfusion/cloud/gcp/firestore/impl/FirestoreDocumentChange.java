package coldfusion.cloud.gcp.firestore.impl;

import com.google.cloud.firestore.DocumentChange;

/** How a document changed between two query results. */
public class FirestoreDocumentChange {
    private final DocumentChange change;

    public FirestoreDocumentChange(DocumentChange change) {
        this.change = change;
    }

    /** ADDED, MODIFIED or REMOVED. */
    public String getType() {
        // The enum constant's name, so the text follows the library's change types.
        return change.getType().name();
    }
}
