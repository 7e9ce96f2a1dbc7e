package coldfusion.cloud.gcp.firestore;

/** A Firestore transaction, in which a page function reads and writes. */
public interface FirestoreTransaction {
}
