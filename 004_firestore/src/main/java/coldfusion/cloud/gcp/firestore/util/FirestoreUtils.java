package coldfusion.cloud.gcp.firestore.util;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentReferenceImpl;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentSnapshot;
import coldfusion.cloud.gcp.firestore.impl.FirestoreQuerySnapshot;
import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;
import coldfusion.util.RB;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.FieldMask;
import com.google.cloud.firestore.FieldPath;
import com.google.cloud.firestore.Precondition;
import com.google.cloud.firestore.QuerySnapshot;
import com.google.cloud.firestore.WriteResult;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Util functions for internal implementation and validations
 */
public abstract class FirestoreUtils {

    /**
     * Validates whether String is Null or Empty
     * @param str String object
     * @return status Boolean
     */
    public static boolean isNullOrEmpty(String str) {
        return Strings.isNullOrEmpty(str);
    }

    /**
     * Convert OleTimeStamp wrk data to firestore precondition condition
     * @param lastUpdatedTimestamp expected last update time of the document
     * @return Precondition FireStore Object
     */
    public static Precondition getPrecondition(OleDateTime lastUpdatedTimestamp) {

        // A null timestamp is rejected here rather than letting the precondition be built without
        // a time, so an update without an expected time fails with a validation message.
        if (Objects.isNull(lastUpdatedTimestamp)) {
            throw new ValidationException(RB.getString(FirestoreUtils.class, "TIMESTAMP_NULL"));
        }

        // getTime() is epoch milliseconds, so dividing by 1000 gives whole seconds; the sub-second
        // part comes from getNanos() instead, e.g. 1700000000123 ms becomes 1700000000 s plus the
        // separately held nanos.
        return Precondition.updatedAt(Timestamp.ofTimeSecondsAndNanos(lastUpdatedTimestamp.getTime() / 1000,
            lastUpdatedTimestamp.getNanos()));
    }

    /**
     * Converts String path to field path
     * @param path dot separated field path
     * @return FieldPath FireStore Object
     */
    public static FieldPath stringToFieldPath(String path) {

        // Null or empty paths are rejected before splitting, because an empty string would produce
        // a single empty segment.
        if (isNullOrEmpty(path)) {
            throw new ValidationException(RB.getString(FirestoreUtils.class, "FIELD_PATH_NULL"));
        }

        // The argument is a regex, so the dot is escaped; splitting on a bare "." would match
        // every character. "a.b.c" becomes the segments a, b and c, one per nested map level.
        String[] splitPath = path.split("\\.");
        return FieldPath.of(splitPath);
    }

    /**
     * Converts String field path list to Field mask
     * @param results list of field paths
     * @return FieldMask FireStore Object
     */
    public static FieldMask getFieldMask(Array results) {
        if (Objects.nonNull(results)) {

            // Each element must be a String; any other type fails the cast below with a
            // ClassCastException rather than a validation error.
            FieldPath[] fieldsPaths = new FieldPath[results.size()];
            for (int index = 0; index < results.size(); index++) {
                fieldsPaths[index] = stringToFieldPath((String) results.get(index));
            }

            return FieldMask.of(fieldsPaths);
        }
        // A null list is an error, while an empty list still yields an empty mask.
        throw new ValidationException(RB.getString(FirestoreUtils.class, "RESULTS_FILTER_NULL"));
    }

    /**
     * Generates precise OleDateTime instance for updated time
     * @param updateTime Firestore timestamp
     * @return OleDateTime instance
     */
    public static OleDateTime getPrecisedDate(Timestamp updateTime) {

        // Seconds and nanos are passed apart so the result keeps sub-millisecond precision from
        // the server timestamp.
        long seconds = updateTime.getSeconds();
        int nanos = updateTime.getNanos();

        return new OleDateTime(seconds, nanos);
    }

    /**
     * Utility method to convert write result to OledateTime list instance
     * @return Function with Write result returning a list of OleDateTime instance
     */
    public static Function<List<WriteResult>, List<OleDateTime>> getWriteResultListConverter() {
        // Results stay in the order of the write results, one date per write.
        return writeResults -> writeResults.stream().map(getWriteResultConverter()).collect(Collectors.toList());
    }

    /**
     * Utility method to parse write result to OleDateTime instance
     * @return Function with Write result returning a OleDateTime instance
     */
    public static Function<WriteResult, OleDateTime> getWriteResultConverter() {
        return writeResult -> getPrecisedDate(writeResult.getUpdateTime());
    }

    /**
     * Cast DocumentReference to FirestoreDocumentReference Instance
     * @return Function with DocumentReference returning a FirestoreDocumentReference
     */
    public static Function<DocumentReference, FirestoreDocumentReference> getDocumentReferenceCaster() {
        return FirestoreDocumentReferenceImpl::new;
    }

    /**
     * Cast DocumentSnapshot to FirestoreDocumentSnapshot Instance
     * @return Function with DocumentSnapshot returning a FirestoreDocumentSnapshot
     */
    public static Function<DocumentSnapshot, FirestoreDocumentSnapshot> getDocumentSnapshotStruct() {
        return FirestoreDocumentSnapshot::new;
    }

    /**
     * Cast QuerySnapshot to FirestoreQuerySnapshot Instance
     * @return Function with QuerySnapshot returning a FirestoreQuerySnapshot
     */
    public static Function<QuerySnapshot, FirestoreQuerySnapshot> getQuerySnapshotStruct() {
        return FirestoreQuerySnapshot::new;
    }

    /**
     * Cast DocumentSnapshot List to FirestoreDocumentSnapshot list Instance
     * @return Function with List of document Snapshots returning a list of FirestoreDocumentSnapshot instances
     */
    public static Function<List<DocumentSnapshot>, List<FirestoreDocumentSnapshot>> documentSnapshotList() {
        return result -> result.stream().map(FirestoreDocumentSnapshot::new).collect(Collectors.toList());

    }

    /**
     * Handles GCP Exception
     * @param message error message
     * @param throwable cause
     * @return RuntimeException
     */
    public static RuntimeException HandleFirestoreException(String message, Throwable throwable) {
        // An exception already of the Firestore type is returned as is, so the message argument is
        // ignored and nesting is avoided when this is called again higher up.
        if ( throwable instanceof GCPFirestoreException ) {
            return (GCPFirestoreException) throwable;
        }
        else if ( throwable instanceof RuntimeException) {
            // Other unchecked exceptions are wrapped in the Firestore type with the given message.
            return new GCPFirestoreException(message, throwable);
        }
        else {
            // Checked throwables get a plain RuntimeException so callers need not declare them.
            return new RuntimeException(message, throwable);
        }
    }

    /**
     * Validates that document data is present
     * @param data document data
     * @param functionName name of the calling function, used in the error message
     */
    public static void validateDocumentData(Map<?, ?> data, String functionName) {

        // Only null is rejected; an empty map passes and is handed on as document data.
        if (Objects.isNull(data)) {
            throw new ValidationException(RB.getString(FirestoreUtils.class, "DOCUMENT_STRUCT_DATA_NULL", functionName));
        }
    }

}
