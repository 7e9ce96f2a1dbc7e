/*
 * Converts ColdFusion runtime values into the plain Java and Firestore types the Firestore client
 * accepts. serializeMap and serializeList walk a struct or array and call serializeCFTypes on each
 * element. serializeCFTypes recurses back into them for nested maps and lists, so conversion
 * reaches every depth. New HashMap and ArrayList containers are built rather than the inputs being
 * changed.
 */
package coldfusion.cloud.gcp.firestore.codecs;

import coldfusion.cloud.gcp.firestore.FirestoreCollectionReference;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentReferenceImpl;
import coldfusion.cloud.gcp.firestore.impl.ReferenceGetter;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.runtime.CFBigDecimal;
import coldfusion.runtime.CFBigInteger;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.util.RB;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.Blob;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirestoreSerializer {

    /**
     * fields must not be null because forEach is called on it directly; entry order is not kept
     * since results go into a HashMap.
     */
    public static Map<String, Object> serializeMap(Map<String, Object> fields){
        Map<String,Object> itemMap = new HashMap<>();
        fields.forEach((key, value) -> {
            itemMap.put(key,serializeCFTypes(value));
        });
        return itemMap;
    }

    public static List<Object> serializeList(List<Object> objectList){
        List<Object> itemList = new ArrayList<>();
        objectList.forEach(value -> {
            itemList.add(serializeCFTypes(value));
        });
        return itemList;
    }

    /**
     * Picks a conversion by runtime type: first the ColdFusion numeric and boolean wrappers, then
     * dates, references, maps, byte arrays and lists. Anything unmatched, including null, is
     * returned unchanged.
     */
    public static Object serializeCFTypes(Object value){
        if (value instanceof CFBigDecimal) {
           return Cast._cast(value, BigDecimal.class);

        } else if (value instanceof CFBigInteger) {
            return Cast._cast(value, BigInteger.class);

        } else if (value instanceof CFInteger) {
            return Cast._cast(value, Integer.class);

        } else if (value instanceof CFLong) {
            return Cast._cast(value, Long.class);

        } else if (value instanceof CFDouble) {
            return Cast._cast(value, Double.class);

        } else if (value instanceof CFBoolean) {
            return Cast._cast(value, Boolean.class);

        } else if (value instanceof OleDateTime) {
            // Seconds come from integer division of the millisecond time by 1000, e.g. 1,234,567
            // ms gives 1234 s; the nanosecond part comes from getNanos.
            return Timestamp.ofTimeSecondsAndNanos(((OleDateTime)value).getTime()/1000, ((OleDateTime)value).getNanos());

        } else if (value instanceof FirestoreDocumentReference) {
            // Document references are unwrapped to the SDK DocumentReference so Firestore stores
            // them as reference values.
            return ReferenceGetter.getDocumentReference((FirestoreDocumentReferenceImpl) value);
        } else if (value instanceof FirestoreCollectionReference) {
            // Collection references are rejected with COLLECTION_REFERENCE_NOT_SUPPORTED instead
            // of being passed through.
            throw new GCPFirestoreException(RB.getString(FirestoreSerializer.class, "COLLECTION_REFERENCE_NOT_SUPPORTED"));
        }
        else if (value instanceof Map) {
            // The map is first turned into a String-keyed map by FieldTypecastUtil, then each of
            // its values is serialized recursively.
            Map<String,Object> properties = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value);
            return serializeMap(properties);
        }
        else if(value instanceof byte[]) {
            // Byte arrays become Firestore Blob values.
            return Blob.fromBytes((byte[])value);
        }
        else if (value instanceof List) {
            return serializeList((List<Object>)value);
        }
        else{
            return value;
        }
    }
}
