/*
 * Maps page fields onto a NotificationInfo.Builder through one shared instance built when the
 * class loads, and only topic carries NotNullValidator. Strings that name library enum constants
 * are upper-cased before valueOf, so a page may write them in any case.
 */
package coldfusion.gcp.storage.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import com.google.cloud.storage.NotificationInfo;

import java.util.List;

import java.util.Collections;

/** The fields of a bucket notification: its Pub/Sub topic, payload format, event types, custom attributes and object name prefix. */
public class NotificationInfoConsumer extends ConsumerMap<NotificationInfo.Builder> {
    private static final long serialVersionUID = 1L;
    private static final NotificationInfoConsumer instance = new NotificationInfoConsumer();
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public static NotificationInfoConsumer getInstance() {
        return instance;
    }

    private NotificationInfoConsumer() {
        put("topic", new ConsumerValidator((builder, value) -> builder.setTopic(cast.getStringProperty(value)), Collections.singletonList(NotNullValidator.INSTANCE)));
        // For example "json_api_v1" becomes JSON_API_V1. A name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        put("payloadFormat", new ConsumerValidator((builder, value) -> builder.setPayloadFormat(NotificationInfo.PayloadFormat.valueOf(cast.getStringProperty(value).toUpperCase())), Collections.emptyList()));
        put("eventTypes", new ConsumerValidator((builder, value) -> {
            List<String> types = cast.getStringListProperty(value);
            // Each list entry is converted on its own, so ["object_finalize", "OBJECT_DELETE"]
            // yields two event types in list order. One bad entry throws before setEventTypes
            // runs, so the whole field fails.
            builder.setEventTypes(types.stream().map(t -> NotificationInfo.EventType.valueOf(t.toUpperCase())).toArray(NotificationInfo.EventType[]::new));
        }, Collections.emptyList()));
        // The raw Map cast passes the converted map to setCustomAttributes, which takes a map of
        // strings.
        put("customAttributes", new ConsumerValidator((builder, value) -> builder.setCustomAttributes((java.util.Map) cast.getStringObjectMapProperty(value)), Collections.emptyList()));
        put("objectNamePrefix", new ConsumerValidator((builder, value) -> builder.setObjectNamePrefix(cast.getStringProperty(value)), Collections.emptyList()));
    }
}
