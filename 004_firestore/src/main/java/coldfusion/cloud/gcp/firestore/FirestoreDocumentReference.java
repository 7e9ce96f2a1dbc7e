package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.async.Future;

import java.util.Map;

/** A Firestore document, by path. Each write's future gives its update time. */
public interface FirestoreDocumentReference {
    /** The document's snapshot. */
    Future get();

    /**
     * Replaces the document's fields with data; the future gives the write's update time.
     */
    Future set(Map<String, Object> data);

    /**
     * Changes only the fields given in data.
     */
    Future update(Map<String, Object> data);

    /** Updates the document only while lastUpdateTime is still its update time. */
    Future update(Map<String, Object> data, OleDateTime lastUpdateTime);

    Future delete();

    /** Deletes the document only while lastUpdateTime is still its update time. */
    Future delete(OleDateTime lastUpdateTime);
}
