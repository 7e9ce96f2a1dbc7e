package coldfusion.cloud.gcp.firestore;

import com.google.firestore.v1.BatchGetDocumentsRequest;
import com.google.firestore.v1.BatchGetDocumentsResponse;
import com.google.firestore.v1.BeginTransactionRequest;
import com.google.firestore.v1.BeginTransactionResponse;
import com.google.firestore.v1.CommitRequest;
import com.google.firestore.v1.CommitResponse;
import com.google.firestore.v1.Document;
import com.google.firestore.v1.ListCollectionIdsRequest;
import com.google.firestore.v1.ListCollectionIdsResponse;
import com.google.firestore.v1.RollbackRequest;
import com.google.firestore.v1.RunQueryRequest;
import com.google.firestore.v1.RunQueryResponse;
import com.google.firestore.v1.StructuredQuery;
import com.google.firestore.v1.Write;
import com.google.firestore.v1.WriteResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Firestore service, which cannot be reached here: a gRPC server on 127.0.0.1
 * that keeps documents in memory and answers the RPCs the client calls (BatchGetDocuments,
 * Commit, BeginTransaction, Rollback, ListCollectionIds, RunQuery without filters). Clients reach
 * it as an emulator (emulator host 127.0.0.1:port).
 */
public class FakeFirestoreServer implements AutoCloseable {
    private static final String SERVICE = "google.firestore.v1.Firestore";
    private final Map<String, Document> documents = new TreeMap<>();
    private final Server server;

    public FakeFirestoreServer() throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0)).addService(ServerServiceDefinition.builder(SERVICE)
                .addMethod(method("BatchGetDocuments", MethodDescriptor.MethodType.SERVER_STREAMING, BatchGetDocumentsRequest.getDefaultInstance(),
                        BatchGetDocumentsResponse.getDefaultInstance()), ServerCalls.asyncServerStreamingCall(this::batchGet))
                .addMethod(unary("Commit", CommitRequest.getDefaultInstance(), CommitResponse.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::commit))
                .addMethod(unary("BeginTransaction", BeginTransactionRequest.getDefaultInstance(), BeginTransactionResponse.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall((BeginTransactionRequest r, StreamObserver<BeginTransactionResponse> o) -> reply(o,
                                BeginTransactionResponse.newBuilder().setTransaction(newTransaction()).build())))
                .addMethod(unary("Rollback", RollbackRequest.getDefaultInstance(), Empty.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall((RollbackRequest r, StreamObserver<Empty> o) -> reply(o, Empty.getDefaultInstance())))
                .addMethod(unary("ListCollectionIds", ListCollectionIdsRequest.getDefaultInstance(), ListCollectionIdsResponse.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall(this::listCollectionIds))
                .addMethod(method("RunQuery", MethodDescriptor.MethodType.SERVER_STREAMING, RunQueryRequest.getDefaultInstance(),
                        RunQueryResponse.getDefaultInstance()), ServerCalls.asyncServerStreamingCall(this::runQuery))
                .build()).build().start();
    }

    /** The emulator host clients connect to. */
    public String getHost() {
        return "127.0.0.1:" + server.getPort();
    }

    public void close() throws InterruptedException {
        server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }

    private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> method(String name, MethodDescriptor.MethodType type, Q request, R response) {
        return MethodDescriptor.<Q, R>newBuilder().setType(type).setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
                .setRequestMarshaller(ProtoUtils.marshaller(request)).setResponseMarshaller(ProtoUtils.marshaller(response)).build();
    }

    private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> unary(String name, Q request, R response) {
        return method(name, MethodDescriptor.MethodType.UNARY, request, response);
    }

    private static <R> void reply(StreamObserver<R> observer, R response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    private static ByteString newTransaction() {
        return ByteString.copyFromUtf8(UUID.randomUUID().toString());
    }

    private static Timestamp now() {
        long micros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis()) + System.nanoTime() / 1000 % 1000;
        return Timestamp.newBuilder().setSeconds(micros / 1_000_000).setNanos((int) (micros % 1_000_000) * 1000).build();
    }

    private synchronized void batchGet(BatchGetDocumentsRequest request, StreamObserver<BatchGetDocumentsResponse> observer) {
        ByteString transaction = request.hasNewTransaction() ? newTransaction() : null;
        Timestamp readTime = now();
        for (String name : request.getDocumentsList()) {
            BatchGetDocumentsResponse.Builder response = BatchGetDocumentsResponse.newBuilder().setReadTime(readTime);
            if (transaction != null) {
                response.setTransaction(transaction);
                transaction = null;
            }
            Document found = documents.get(name);
            if (found == null) response.setMissing(name);
            else if (request.hasMask()) {
                Document.Builder masked = found.toBuilder().clearFields();
                for (String field : request.getMask().getFieldPathsList()) {
                    // Mask paths are matched only as top-level field names, unlike Firestore,
                    // which also resolves dotted paths into map fields.
                    if (found.containsFields(field)) masked.putFields(field, found.getFieldsOrThrow(field));
                }
                response.setFound(masked);
            } else response.setFound(found);
            observer.onNext(response.build());
        }
        observer.onCompleted();
    }

    /** Applies the writes in order, each precondition checked against the writes before it; all or none. */
    private synchronized void commit(CommitRequest request, StreamObserver<CommitResponse> observer) {
        // Unlike Firestore, the commit does not look at the request's transaction, or at any field
        // transforms in the writes such as server timestamps.
        Timestamp time = now();
        Map<String, Document> next = new TreeMap<>(documents);
        CommitResponse.Builder response = CommitResponse.newBuilder().setCommitTime(time);
        for (Write write : request.getWritesList()) {
            String name = write.hasUpdate() ? write.getUpdate().getName() : write.getDelete();
            Document current = next.get(name);
            if (write.hasCurrentDocument() && (write.getCurrentDocument().hasExists() && write.getCurrentDocument().getExists() != (current != null)
                    || write.getCurrentDocument().hasUpdateTime() && (current == null || !current.getUpdateTime().equals(write.getCurrentDocument().getUpdateTime())))) {
                observer.onError(Status.FAILED_PRECONDITION.withDescription("The precondition of " + name + " failed.").asRuntimeException());
                return;
            }
            if (write.hasDelete()) {
                next.remove(name);
            } else {
                Document update = write.getUpdate();
                Document.Builder written = current == null || !write.hasUpdateMask() ? Document.newBuilder().setName(name)
                        .setCreateTime(current == null ? time : current.getCreateTime()) : current.toBuilder();
                if (write.hasUpdateMask()) {
                    // As with reads, a dotted mask path is taken here as one top-level field name,
                    // while Firestore follows it into nested maps.
                    for (String field : write.getUpdateMask().getFieldPathsList()) {
                        if (update.containsFields(field)) written.putFields(field, update.getFieldsOrThrow(field));
                        else written.removeFields(field);
                    }
                } else written.putAllFields(update.getFieldsMap());
                next.put(name, written.setUpdateTime(time).build());
            }
            response.addWriteResults(WriteResult.newBuilder().setUpdateTime(time));
        }
        documents.clear();
        documents.putAll(next);
        reply(observer, response.build());
    }

    private synchronized void listCollectionIds(ListCollectionIdsRequest request, StreamObserver<ListCollectionIdsResponse> observer) {
        String prefix = request.getParent() + "/";
        TreeSet<String> ids = new TreeSet<>();
        for (String name : documents.keySet()) {
            if (name.startsWith(prefix)) ids.add(name.substring(prefix.length()).split("/")[0]);
        }
        reply(observer, ListCollectionIdsResponse.newBuilder().addAllCollectionIds(ids).build());
    }

    /** The documents of the query's collections directly under its parent (or anywhere, for all descendants). */
    private synchronized void runQuery(RunQueryRequest request, StreamObserver<RunQueryResponse> observer) {
        // Only the from clause is applied; the query's order, limit, offset, cursors and field
        // selection are ignored, whereas Firestore applies them.
        Timestamp readTime = now();
        String parent = request.getParent() + "/";
        boolean any = false;
        for (Document document : documents.values()) {
            String[] rest = document.getName().startsWith(parent) ? document.getName().substring(parent.length()).split("/") : new String[0];
            for (StructuredQuery.CollectionSelector from : request.getStructuredQuery().getFromList()) {
                boolean inCollection = rest.length == 2 && rest[0].equals(from.getCollectionId())
                        || from.getAllDescendants() && rest.length >= 2 && rest[rest.length - 2].equals(from.getCollectionId());
                if (inCollection) {
                    observer.onNext(RunQueryResponse.newBuilder().setDocument(document).setReadTime(readTime).build());
                    any = true;
                }
            }
        }
        if (!any) observer.onNext(RunQueryResponse.newBuilder().setReadTime(readTime).build());
        observer.onCompleted();
    }
}
