package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.runtime.Struct;

import com.google.cloud.firestore.DocumentSnapshot;

import java.util.Map;

/** A document as read: its id and fields. */
public class FirestoreDocumentSnapshot {
    private final DocumentSnapshot snapshot;

    public FirestoreDocumentSnapshot(DocumentSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public String getId() {
        return snapshot.getId();
    }

    public boolean exists() {
        return snapshot.exists();
    }

    /** The fields, or null when the document does not exist. */
    public Struct getData() {
        Map<String, Object> data = snapshot.getData();
        // A missing document has no data; that null is returned rather than an empty struct.
        if (data == null) return null;
        Struct struct = new Struct();
        struct.putAll(data);
        return struct;
    }
}
