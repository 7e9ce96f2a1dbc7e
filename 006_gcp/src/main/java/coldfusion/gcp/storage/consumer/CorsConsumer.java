/*
 * Fills a Cors.Builder from a caller's map: allowed HTTP methods, origins, response headers and
 * max age. The methods and origins entries convert a string list element by element. A
 * ClassCastException during that conversion becomes a FieldValidationFailedException naming the
 * field. A method not found among HttpMethod.values() raises a CFStorageException that lists the
 * valid values. The three list keys carry an EmptyListValidator named after the key, and
 * maxAgeSeconds has none.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EmptyListValidator;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.gcp.BucketReference;
import coldfusion.gcp.storage.exception.CFStorageException;
import coldfusion.util.RB;

import com.google.cloud.storage.Cors;
import com.google.cloud.storage.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CorsConsumer extends ConsumerMap<Cors.Builder>{

    private static final long serialVersionUID = -7995789578197597547L;
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile CorsConsumer instance;

    /**
     * Double-checked lazy singleton: the field is volatile and checked again inside the lock, so
     * one instance is built and no thread sees it partly built.
     */
    public static CorsConsumer getInstance() {
        if (instance == null) {
            synchronized (CorsConsumer.class) {
                if (instance == null) {
                    instance = new CorsConsumer();
                }
            }
        }
        return instance;
    }

    private CorsConsumer() {
        put("methods", new ConsumerValidator(
                (corsBuilder, value) -> {
                    // Built on each call so the valid-method set is also available to the
                    // ClassCastException message below.
                    Set<HttpMethod> validHttpValues = new HashSet<>(Arrays.asList(HttpMethod.values()));
                    try {
                        List<String> methodsList = cast.getStringListProperty(value);
                        List<HttpMethod> val = new ArrayList<>();
                        for (String httpMethod : methodsList) {
                            // valueOfStrict resolves the name against HttpMethod's constants, and
                            // the result is then checked against the values() set. For example,
                            // "GET" resolves, passes the check and is appended, so the list keeps
                            // the input order.
                            HttpMethod method = HttpMethod.valueOfStrict(httpMethod);
                            if (!validHttpValues.contains(method)) {
                                throw new CFStorageException(RB.getString(BucketReference.class, "INVALID_VALUE_LIST", httpMethod, validHttpValues));
                            }
                            val.add(method);
                        }
                        corsBuilder.setMethods(val);
                    } catch (ClassCastException ex) {
                        throw new FieldValidationFailedException(RB.getString(BucketReference.class, "INVALID_LIST", "methods", validHttpValues), ex);
                    }
                },
                Collections.singletonList(new EmptyListValidator("methods"))));

        put("origins", new ConsumerValidator(
                (corsBuilder, value) -> {
                    try {
                        List<String> originsList = cast.getStringListProperty(value);
                        List<Cors.Origin> origins = new ArrayList<>();
                        for (String origin : originsList) {
                            // Each entry becomes a Cors.Origin. The list passed to setOrigins
                            // keeps the given order and any duplicates.
                            origins.add(Cors.Origin.of(origin));
                        }
                        corsBuilder.setOrigins(origins);
                    } catch (ClassCastException ex) {
                        throw new FieldValidationFailedException(RB.getString(BucketReference.class,"INVALID_LIST", "origins","valid origin strings"), ex);
                    }
                },
                Collections.singletonList(new EmptyListValidator("origins"))));

        put("responseHeader", new ConsumerValidator(
                (corsBuilder, value) -> {
                    // Unlike methods and origins, the header list is not converted per element and
                    // has no ClassCastException handling. It goes to setResponseHeaders exactly as
                    // getListProperty returns it.
                    List<String> responseHeaders = cast.getListProperty(value);
                    corsBuilder.setResponseHeaders(responseHeaders);
                },
                Collections.singletonList(new EmptyListValidator("responseHeader"))));

        put("maxAgeSeconds", new ConsumerValidator(
                (corsBuilder, value) -> {
                    // Coerced to an Integer with no range check here, so zero or a negative count
                    // reaches setMaxAgeSeconds unchanged.
                    Integer maxAgeSeconds = cast.getIntegerProperty(value);
                    corsBuilder.setMaxAgeSeconds(maxAgeSeconds);
                },
                Collections.emptyList()));
    }
}
