package coldfusion.gcp.storage;

import com.google.api.services.storage.model.Notification;
import com.google.cloud.storage.testing.StorageRpcTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Cloud Storage service, which cannot be reached here: a storage RPC that keeps
 * bucket notifications in memory. Plug it in with StorageOptions.Builder.setServiceRpcFactory.
 */
public class FakeStorageRpc extends StorageRpcTestBase {
    private final Map<String, Map<String, Notification>> notifications = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    private Map<String, Notification> of(String bucket) {
        // Any bucket name gets an empty map on first use, so calls on a bucket that does not exist
        // succeed here, where the service answers not found.
        return notifications.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>());
    }

    public Notification createNotification(String bucket, Notification notification) {
        String id = String.valueOf(ids.incrementAndGet());
        Notification created = notification.setId(id).setEtag("etag-" + id).setSelfLink("b/" + bucket + "/notificationConfigs/" + id);
        of(bucket).put(id, created);
        return created;
    }

    public Notification getNotification(String bucket, String id) {
        return of(bucket).get(id);
    }

    public List<Notification> listNotifications(String bucket) {
        return new ArrayList<>(of(bucket).values());
    }

    public boolean deleteNotification(String bucket, String id) {
        return of(bucket).remove(id) != null;
    }
}
