/*
 * Four static wrappers run bucket notification calls on a caller-supplied Storage client and
 * return the result as a Struct. Each one follows the same path: start monitoring, call the
 * client, convert any Notification beans to Structs with Gson, and set a "status" key. Failures of
 * the StorageException kind are rethrown as CFStorageException. In every case a finally block
 * closes monitoring, reporting a verb, the outcome and the bucket name.
 */
package coldfusion.gcp.storage.cfnotification;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.util.CloudDeserializationUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.gcp.storage.consumer.NotificationInfoConsumer;
import coldfusion.gcp.storage.exception.CFStorageException;
import coldfusion.gcp.storage.pmt.util.GCPStorageApis;
import coldfusion.gcp.storage.pmt.util.PMTUtilForGCPStorage;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.runtime.Struct;

import com.google.cloud.storage.Notification;
import com.google.cloud.storage.NotificationInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StorageNotification {

    /**
     * One tag list shared by all calls, tagging each monitored operation with the storage service
     * name.
     */
    private static TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.STORAGE.name());

    /**
     * Function to createNotification
     *
     * @param storageClient
     * @param bucketName
     * @param NotificationAttr
     * @return
     */
    public static Struct createNotification(Storage storageClient, String bucketName, Map NotificationAttr) {

        // A null result skips the finally block's end-monitoring call.
        TagAttributeList tempAttributeList = PMTUtilForGCPStorage.startGCPStorageMonitoring(GCPStorageApis.createNotification, tagAttributeList);

        // This is the outcome reported to monitoring, not the response status. It becomes
        // "Failure" only on StorageException, which is set before the finally block runs. Other
        // runtime exceptions still propagate, but are reported as "Success".
        String status = "Success";
        Struct response = new Struct();
        try {
            // The builder starts from a fixed topic string. The entries of NotificationAttr are
            // then applied to it through NotificationInfoConsumer before build.
            NotificationInfo.Builder builder = NotificationInfo.newBuilder("projects/projectName/topics/topicName");
            ValidatorFiller.INSTANCE.fillObject(builder, NotificationAttr, NotificationInfoConsumer.getInstance());
            NotificationInfo val = builder.build();
            // The notification returned by the service is converted to a Struct, not the local
            // NotificationInfo.
            Notification notification = storageClient.createNotification(bucketName, val);
            response.put("notification", CloudDeserializationUtil.INSTANCE.beanToStructUsingGson(notification));
            response.put("status", "Success");
        } catch (StorageException e) {
            status = "Failure";
            throw new CFStorageException(e.getMessage(), e);
        } finally {
            if (tempAttributeList != null) {
                Map<String, String> rmdMap = PMTUtilForGCPStorage.getMonitoringResponseMap("post", status);
                rmdMap.put("bucket", bucketName);
                PMTUtilForGCPStorage.endGCPStorageMonitoring(GCPStorageApis.createNotification, tempAttributeList, rmdMap);
            }
        }
        return response;
    }

    /**
     * Function to getNotification
     *
     * @param storageClient
     * @param bucketName
     * @param notificationId
     * @return
     */
    public static Struct getNotification(Storage storageClient, String bucketName, String notificationId) {

        TagAttributeList tempAttributeList = PMTUtilForGCPStorage.startGCPStorageMonitoring(GCPStorageApis.getNotification, tagAttributeList);

        String status = "Success";
        Struct response = new Struct();
        try {
            // The Notification is passed to the Gson converter as returned, whatever the client
            // gives for an unknown id.
            Notification notification = storageClient.getNotification(bucketName, notificationId);
            response.put("notification", CloudDeserializationUtil.INSTANCE.beanToStructUsingGson(notification));
            response.put("status", "Success");
        } catch (StorageException e) {
            status = "Failure";
            throw new CFStorageException(e.getMessage(), e);
        } finally {
            if (tempAttributeList != null) {
                Map<String, String> rmdMap = PMTUtilForGCPStorage.getMonitoringResponseMap("get", status);
                rmdMap.put("bucket", bucketName);
                PMTUtilForGCPStorage.endGCPStorageMonitoring(GCPStorageApis.getNotification, tempAttributeList, rmdMap);
            }
        }
        return response;
    }

    /**
     * Function to listNotifications of a bucket
     *
     * @param storageClient
     * @param bucketName
     * @return
     */
    public static Struct listNotifications(Storage storageClient, String bucketName) {

        TagAttributeList tempAttributeList = PMTUtilForGCPStorage.startGCPStorageMonitoring(GCPStorageApis.listNotifications, tagAttributeList);

        String status = "Success";
        Struct response = new Struct();
        try {
            List<Notification> notifications = storageClient.listNotifications(bucketName);
            List<Struct> notification = new ArrayList<>();
            // Order is kept, and an empty listing yields an empty list under "notification".
            for (int i = 0; i < notifications.size(); i++) {
                notification.add((CloudDeserializationUtil.INSTANCE.beanToStructUsingGson(notifications.get(i))));
            }
            response.put("notification", notification);
            response.put("status", "Success");
        } catch (StorageException e) {
            status = "Failure";
            throw new CFStorageException(e.getMessage(), e);
        } finally {
            if (tempAttributeList != null) {
                // Listing is reported to monitoring with the "get" verb, the same as a single
                // lookup.
                Map<String, String> rmdMap = PMTUtilForGCPStorage.getMonitoringResponseMap("get", status);
                rmdMap.put("bucket", bucketName);
                PMTUtilForGCPStorage.endGCPStorageMonitoring(GCPStorageApis.listNotifications, tempAttributeList, rmdMap);
            }
        }
        return response;

    }

    /**
     * Function to deleteNotification of a bucket
     *
     * @param storageClient
     * @param bucketName
     * @param notificationId
     * @return
     */
    public static Struct deleteNotification(Storage storageClient, String bucketName, String notificationId) {

        TagAttributeList tempAttributeList = PMTUtilForGCPStorage.startGCPStorageMonitoring(GCPStorageApis.deleteNotification, tagAttributeList);

        String status = "Success";
        Struct response = new Struct();
        try {
            // False means nothing was deleted. The response then says "Failure", but the
            // monitoring status stays "Success" because only an exception changes it.
            boolean success = storageClient.deleteNotification(bucketName, notificationId);
            if (success) {
                response.put("status", "Success");
                response.put("message", "Successfully deleted notification");
            } else {
                response.put("status", "Failure");
                response.put("message", "Failed to find notification");
            }
        } catch (StorageException e) {
            status = "Failure";
            throw new CFStorageException(e.getMessage(), e);
        } finally {
            if (tempAttributeList != null) {
                Map<String, String> rmdMap = PMTUtilForGCPStorage.getMonitoringResponseMap("delete", status);
                rmdMap.put("bucket", bucketName);
                PMTUtilForGCPStorage.endGCPStorageMonitoring(GCPStorageApis.deleteNotification, tempAttributeList, rmdMap);
            }
        }
        return response;

    }

}
