package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * A page function the MCP SDK calls back, run in the request it was handed over in; with the
 * conversions between the SDK's objects and the structs page functions take.
 */
abstract class PageFunctionConsumer {
    /**
     * An ObjectMapper is thread-safe once configured, so one instance serves every consumer.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    protected final UDFMethod method;
    private final CapturedRequestContext context;

    PageFunctionConsumer(UDFMethod method, CapturedRequestContext context) {
        this.method = method;
        this.context = context;
    }

    Object call(Object argument) {
        // Goes through the captured context rather than calling method directly, so the function
        // runs in the request it was handed over in.
        return CapturedRequestContext.invoke(context, method, argument);
    }

    /** The SDK object's JSON form as a struct (nested objects as maps, arrays as lists). */
    @SuppressWarnings("unchecked")
    static Struct toStruct(Object sdkObject) {
        Struct struct = new Struct();
        // convertValue goes through the object's JSON form, so keys are the SDK's JSON field
        // names.
        struct.putAll(mapper.convertValue(sdkObject, Map.class));
        return struct;
    }

    /** The text of a value a page function returned: a string, or a struct's key (itself text or {text}). */
    static String text(Object value, String key) {
        if (value instanceof String) return (String) value;
        if (!(value instanceof Map)) return null;
        Object inner = ((Map<?, ?>) value).get(key);
        // One level of {text: ...} is unwrapped. Example: text({content: {text: "hi"}}, "content")
        // gives "hi"; numbers become their string form.
        if (inner instanceof Map) inner = ((Map<?, ?>) inner).get("text");
        return inner == null ? null : String.valueOf(inner);
    }
}
