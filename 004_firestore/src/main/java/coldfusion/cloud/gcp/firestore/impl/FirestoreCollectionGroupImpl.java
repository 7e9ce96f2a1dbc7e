/*
 * Wraps a library collection group as a query; its only behaviour is the get inherited from
 * FirestoreQueryImpl.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreCollectionGroup;

import com.google.cloud.firestore.CollectionGroup;

public class FirestoreCollectionGroupImpl extends FirestoreQueryImpl implements FirestoreCollectionGroup {
    public FirestoreCollectionGroupImpl(CollectionGroup group) {
        super(group);
    }
}
