/*
 * Adapts a library collection reference to the page-facing collection. It is also a query through
 * FirestoreQueryImpl, and it makes child document references and adds documents. Each library call
 * runs inside FirestoreDocumentReferenceImpl.handled, so failures come out as Firestore
 * exceptions.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreCollectionReference;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.runtime.async.Future;

import com.google.cloud.firestore.CollectionReference;

import java.util.Map;

public class FirestoreCollectionReferenceImpl extends FirestoreQueryImpl implements FirestoreCollectionReference {
    private final CollectionReference reference;

    public FirestoreCollectionReferenceImpl(CollectionReference reference) {
        super(reference);
        this.reference = reference;
    }

    public String getPath() {
        return reference.getPath();
    }

    public FirestoreDocumentReference document(String id) {
        return FirestoreDocumentReferenceImpl.handled(() -> FirestoreUtils.getDocumentReferenceCaster().apply(reference.document(id)));
    }

    public Future add(Map<String, Object> data) {
        // The data is validated and serialized before the library call, and the future converts
        // the new document's reference only when the page reads it.
        return FirestoreDocumentReferenceImpl.handled(() -> new Future(reference.add(FirestoreDocumentReferenceImpl.serialize(data, "add")),
                FirestoreUtils.getDocumentReferenceCaster()));
    }
}
