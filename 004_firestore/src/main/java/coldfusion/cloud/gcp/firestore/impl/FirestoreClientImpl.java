/*
 * Exposes a Firestore database to ColdFusion code. The constructor builds one SDK Firestore client
 * from a GCPCredential and a FirestoreConfig, and each public method delegates to that client.
 * Results come back wrapped in this module's reference, batch, group or Future types. Every
 * operation runs between startGCPStorageMonitoring and endGCPStorageMonitoring; the one-argument
 * runTransaction is monitored through the two-argument one. Status is marked "Failure" on errors,
 * and runtime exceptions pass through FirestoreUtils.HandleFirestoreException. Methods that return
 * a Future end monitoring when the Future is handed back, not when the remote call completes.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.FirestoreClient;
import coldfusion.cloud.gcp.firestore.FirestoreCollectionGroup;
import coldfusion.cloud.gcp.firestore.FirestoreCollectionReference;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.FirestoreTransaction;
import coldfusion.cloud.gcp.firestore.FirestoreWriteBatch;
import coldfusion.cloud.gcp.firestore.GCPCredentialValidator;
import coldfusion.cloud.gcp.firestore.config.FirestoreConfig;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.pmt.util.GCPFirestoreApis;
import coldfusion.cloud.gcp.firestore.pmt.util.PMTUtilForGCPFirestore;
import coldfusion.cloud.gcp.firestore.util.CallBackExecutor;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Array;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.MethodUnsupportedParameterException;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.util.RB;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.firestore.CollectionGroup;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.TransactionOptions;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

@GenerateCFInvoke
@GenerateCFNamedInvoke
public class FirestoreClientImpl implements FirestoreClient {

    /**
     * The one SDK client used by all methods; it is final and set once in the constructor, so
     * every reference handed out shares its project and credentials.
     */
    private final Firestore firestoreClient;
    /**
     * Base monitoring tags naming the Firestore service; each call passes them to
     * startGCPStorageMonitoring and keeps the returned list for the matching end call.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.FIRESTORE.name());

    public FirestoreClientImpl(GCPCredential credential, FirestoreConfig config) {
        try {
            // GCPCredentialValidator resolves both the credentials and the project ID; its
            // unchecked exceptions also reach the catch below.
            GCPCredentialValidator credentialValidator = new GCPCredentialValidator(credential);
            String projectId = credentialValidator.getProjectId();
            GoogleCredentials gcpCredentials = credentialValidator.getGcpCredentials();

            // With a security manager installed, the client is built inside doPrivileged, as the
            // credential parsing is, so SDK setup runs with this code's permissions instead of the
            // caller's.
            if(System.getSecurityManager() == null) {
                firestoreClient = config.getFirestoreOptions().setProjectId(projectId).setCredentials(gcpCredentials).build().getService();
            } else {
                firestoreClient = AccessController.doPrivileged((PrivilegedAction<Firestore>) () -> config.getFirestoreOptions().setProjectId(projectId).setCredentials(gcpCredentials).build().getService());
            }

        } catch (RuntimeException e) {
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        }
    }

    @Override
    public FirestoreWriteBatch batch() {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPStorageMonitoring(GCPFirestoreApis.batch, tagAttributeList);
        String status = "Success";
        try {
            // The SDK WriteBatch is created locally with no remote call; the wrapper is what
            // callers add writes to.
            return new FirestoreWriteBatchImpl(firestoreClient.batch());
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPStorageMonitoring(GCPFirestoreApis.batch, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(null, status));
        }
    }

    @Override
    public FirestoreCollectionReference collection(String path) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPStorageMonitoring(GCPFirestoreApis.collection, tagAttributeList);
        String status = "Success";
        try {
            // Null or empty paths are rejected before reaching the SDK; status is set first so the
            // finally block records a failure whichever catch handles the exception.
            if(FirestoreUtils.isNullOrEmpty(path)) {
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreClientImpl.class, "COLLECTION_PATH_NULL_EMPTY"));
            }
            CollectionReference collectionReference = firestoreClient.collection(path);
            return new FirestoreCollectionReferenceImpl(collectionReference);
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw new GCPFirestoreException(RB.getString(FirestoreClientImpl.class, "INVALID_COLLECTION_PATH", e.getMessage()), e);
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(),e);
        } finally {
            PMTUtilForGCPFirestore.endGCPStorageMonitoring(GCPFirestoreApis.collection, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreCollectionGroup collectionGroup(String id) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPStorageMonitoring(GCPFirestoreApis.collectionGroup, tagAttributeList);
        String status = "Success";
        try {
            if(FirestoreUtils.isNullOrEmpty(id)) {
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreClientImpl.class, "COLLECTION_GROUP_ID_NULL_EMPTY"));
            }
            CollectionGroup collectionGroup = firestoreClient.collectionGroup(id);
            return new FirestoreCollectionGroupImpl(collectionGroup);
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw new GCPFirestoreException(RB.getString(FirestoreClientImpl.class, "INVALID_COLLECTION_GROUP_ID", e.getMessage()), e);
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(),e);
        } finally {
            PMTUtilForGCPFirestore.endGCPStorageMonitoring(GCPFirestoreApis.collectionGroup, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreDocumentReference document(String path) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPStorageMonitoring(GCPFirestoreApis.document, tagAttributeList);
        String status = "Success";
        try {
            if(FirestoreUtils.isNullOrEmpty(path)) {
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreClientImpl.class, "DOCUMENT_PATH_NULL_EMPTY"));
            }
            DocumentReference documentReference = firestoreClient.document(path);
            return new FirestoreDocumentReferenceImpl(documentReference);
        } catch (IllegalArgumentException e) {
            status = "Failure";
            throw new GCPFirestoreException(RB.getString(FirestoreClientImpl.class, "INVALID_DOCUMENT_PATH", e.getMessage()), e);
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(),e);
        } finally {
            PMTUtilForGCPFirestore.endGCPStorageMonitoring(GCPFirestoreApis.document, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    /**
     * Converts a ColdFusion array of document reference wrappers into SDK DocumentReferences,
     * position for position. An element of another type stops the loop with
     * MethodUnsupportedParameterException naming its index, e.g. [docRef, "x"] fails at index 1. A
     * null array raises DOCUMENT_REFERENCES_NULL, while an empty one yields an empty SDK array.
     */
    private DocumentReference[] getReferencesArray(Array documentReferences) {
        if (Objects.nonNull(documentReferences)) {
            DocumentReference[] referencesArray = new DocumentReference[documentReferences.size()];
            for (int i=0; i < documentReferences.size(); i++) {
                if (!(documentReferences.get(i) instanceof FirestoreDocumentReferenceImpl)) {
                    throw new MethodUnsupportedParameterException("first", "getAll", "document references but found something else at index " + i);
                }
                referencesArray[i] = ((FirestoreDocumentReferenceImpl) documentReferences.get(i)).getReference();
            }
            return referencesArray;
        } else {
            throw new ValidationException(RB.getString(FirestoreClientImpl.class, "DOCUMENT_REFERENCES_NULL"));
        }
    }

    @Override
    public Future getAll(Array documentReferences) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPStorageMonitoring(GCPFirestoreApis.getAll, tagAttributeList);
        String status = "Success";
        try {
            DocumentReference[] referencesArray = getReferencesArray(documentReferences);
            // The SDK read is asynchronous; the Future pairs it with
            // FirestoreUtils.documentSnapshotList(), and the finally block ends monitoring as soon
            // as the Future is returned.
            return new Future(firestoreClient.getAll(referencesArray), FirestoreUtils.documentSnapshotList());
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(),e);
        } finally {
            PMTUtilForGCPFirestore.endGCPStorageMonitoring(GCPFirestoreApis.getAll, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }
    }

    @Override
    public Future getAll(Array documentReferences, Array fieldMask) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPStorageMonitoring(GCPFirestoreApis.getAll, tagAttributeList);
        String status = "Success";
        try {
            DocumentReference[] referencesArray = getReferencesArray(documentReferences);
            // FirestoreUtils.getFieldMask turns the ColdFusion array into the SDK field mask, so
            // only the listed fields are fetched for each document.
            return new Future(firestoreClient.getAll(referencesArray, FirestoreUtils.getFieldMask(fieldMask)), FirestoreUtils.documentSnapshotList());
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(),e);
        } finally {
            PMTUtilForGCPFirestore.endGCPStorageMonitoring(GCPFirestoreApis.getAll, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }
    }

    @Override
    public Array listCollections() {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPStorageMonitoring(GCPFirestoreApis.listCollections, tagAttributeList);
        String status = "Success";
        try {
            Array result = new Array();
            // The SDK iterable is consumed here, synchronously, so every root collection is
            // wrapped before the method returns.
            firestoreClient.listCollections().forEach(colRef -> result.addElement(new FirestoreCollectionReferenceImpl(colRef)));
            return result;
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPStorageMonitoring(GCPFirestoreApis.listCollections, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }
    }

    /**
     * Captures the current FusionContext, page context and RequestMonitorData on the calling
     * thread, so the ColdFusion function has them when the SDK later invokes the lambda. Each
     * invocation wraps the SDK Transaction in a new FirestoreTransactionImpl. It then blocks on
     * the function's result, which becomes the transaction's result. On retry the SDK may invoke
     * the lambda again, up to the options' attempt count.
     */
    private Future executeTransaction( UDFMethod updateFunction, TransactionOptions transactionOptions) {
        CallBackExecutor transactionHandler = new CallBackExecutor(updateFunction, FusionContext.getCurrent(),FusionContext.getCurrent().pageContext, RequestMonitorData.getCurrent());
        return new Future(firestoreClient.runTransaction(transaction -> {
            FirestoreTransaction cfTransaction = new FirestoreTransactionImpl(transaction);
            return transactionHandler.execute(new Object[]{cfTransaction}).get();
        }, transactionOptions));
    }
    @Override
    public Future runTransaction(UDFMethod updateFunction) {
        // The default attempt count is read from a fresh read-write options builder, so it follows
        // the SDK default rather than a number fixed here.
        return runTransaction(updateFunction, TransactionOptions.createReadWriteOptionsBuilder().getNumberOfAttempts());
    }

    @Override
    public Future runTransaction(UDFMethod updateFunction, int retryAttempts) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPStorageMonitoring(GCPFirestoreApis.runTransaction, tagAttributeList);
        String status = "Success";
        try {
            // A null function is rejected before any transaction is started.
            if(Objects.isNull(updateFunction)) {
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreClientImpl.class, "TRANSACTION_FUNCTION_NULL"));
            }
            return executeTransaction(updateFunction, TransactionOptions.createReadWriteOptionsBuilder().setNumberOfAttempts(retryAttempts).build());
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(),e);
        } finally {
            PMTUtilForGCPFirestore.endGCPStorageMonitoring(GCPFirestoreApis.runTransaction, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("put", status));
        }
    }
}
