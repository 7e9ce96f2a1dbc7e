package coldfusion.cloud.gcp.firestore;

/** A Firestore document, by path. */
public interface FirestoreDocumentReference {
}
