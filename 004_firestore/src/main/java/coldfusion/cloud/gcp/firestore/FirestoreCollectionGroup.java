package coldfusion.cloud.gcp.firestore;

/** The Firestore collections of one id, wherever they are. */
public interface FirestoreCollectionGroup extends FirestoreQuery {
}
