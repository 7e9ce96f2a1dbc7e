package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreWriteBatch;

import com.google.cloud.firestore.WriteBatch;

public class FirestoreWriteBatchImpl implements FirestoreWriteBatch {
    private final WriteBatch batch;

    public FirestoreWriteBatchImpl(WriteBatch batch) {
        this.batch = batch;
    }
}
