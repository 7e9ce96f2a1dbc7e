package coldfusion.cloud.gcp.firestore;

/** A batch of writes to Firestore, committed together. */
public interface FirestoreWriteBatch {
}
