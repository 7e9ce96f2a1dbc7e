package coldfusion.cloud.gcp.firestore;

/** A Firestore collection. */
public interface FirestoreCollectionReference {
}
