package coldfusion.gcp.storage;

import coldfusion.gcp.storage.cfnotification.StorageNotification;
import coldfusion.runtime.Struct;
import com.google.cloud.NoCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.cloud.storage.spi.StorageRpcFactory;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StorageNotificationTest {
    @Test
    void createGetListAndDeleteNotifications() {
        FakeStorageRpc rpc = new FakeStorageRpc();
        Storage storage = StorageOptions.newBuilder().setProjectId("test-project").setCredentials(NoCredentials.getInstance())
                .setServiceRpcFactory((StorageRpcFactory) options -> rpc).build().getService();
        Struct attributes = new Struct();
        attributes.put("topic", "projects/test-project/topics/uploads");
        attributes.put("payloadFormat", "json_api_v1");
        attributes.put("eventTypes", List.of("OBJECT_FINALIZE"));
        attributes.put("customAttributes", Map.of("team", "docs"));

        Struct created = StorageNotification.createNotification(storage, "docs", attributes);
        assertEquals("Success", created.get("status"));
        Struct notification = (Struct) created.get("notification");
        String id = (String) notification.get("notificationId");
        assertEquals("projects/test-project/topics/uploads", notification.get("topic"));

        assertEquals(id, ((Struct) StorageNotification.getNotification(storage, "docs", id).get("notification")).get("notificationId"));
        assertEquals(1, ((List<?>) StorageNotification.listNotifications(storage, "docs").get("notification")).size());
        assertEquals("Successfully deleted notification", StorageNotification.deleteNotification(storage, "docs", id).get("message"));
        Struct again = StorageNotification.deleteNotification(storage, "docs", id);
        assertEquals("Failure", again.get("status"));
        assertEquals("Failed to find notification", again.get("message"));
        assertNull(StorageNotification.getNotification(storage, "docs", id).get("notification"));
    }
}
