package coldfusion.cloud.gcp.firestore;

/** A Firestore query. */
public interface FirestoreQuery {
}
