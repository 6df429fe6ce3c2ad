// Stand-in for the maker's cloud-save service (/v2/getver, /v2/update, /v2/fetch), for runs and tests only.
package standin;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.zenratra.auth.codec.CryptoUtils;
import com.zenratra.storage.proto.Storage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one archive per bundle, user and archive id in memory: update merges the keys sent and
 * stamps the archive with the current time, getver answers that time (0 for none), fetch answers
 * the asked keys (all when none are asked) with the time. Answers are protobuf, xored with the bid.
 */
public class CloudSaveServer extends HttpStandIn {

    public static final String[] HOSTS = {"overseas.cloudsave.example", "domestic.cloudsave.example"};

    /** A stored archive: gzip-encoded values by key, and its time. */
    public static final class Archive implements java.io.Serializable {
        public final Map<String, ByteString> values = new TreeMap<>();
        public long time;
    }

    public final Map<String, Archive> archives = kept(new ConcurrentHashMap<>());

    @Override
    protected Reply handle(HttpExchange exchange, byte[] body) throws Exception {
        String bid = exchange.getRequestHeaders().getFirst("x-ass-bid");
        byte[] plain = decodeBody(exchange, body);
        switch (exchange.getRequestURI().getPath()) {
            case "/v2/getver": {
                Storage.ArchiveVerReq req = Storage.ArchiveVerReq.parseFrom(plain);
                Archive archive = archives.get(key(req.getBundleId(), req.getUserId(), req.getArchiveId()));
                long time = archive == null ? 0 : archive.time;
                record("getver user_id=" + req.getUserId() + " -> archive_time=" + time);
                return new Reply(200, CryptoUtils.xor(Storage.ArchiveVerResp.newBuilder().setArchiveTime(time).build().toByteArray(), bid));
            }
            case "/v2/update": {
                Storage.UpdateArchiveReq req = Storage.UpdateArchiveReq.parseFrom(plain);
                Archive archive = archives.computeIfAbsent(key(req.getBundleId(), req.getUserId(), req.getArchiveId()),
                        k -> new Archive());
                StringBuilder sb = new StringBuilder();
                synchronized (archive) {
                    for (Map.Entry<String, ByteString> e : req.getArchiveMap().entrySet()) {
                        archive.values.put(e.getKey(), e.getValue());
                        sb.append(' ').append(e.getKey()).append('=')
                                .append(new String(gunzip(e.getValue().toByteArray()), StandardCharsets.UTF_8));
                    }
                    archive.time = Math.max(System.currentTimeMillis(), archive.time + 1);
                }
                record("update user_id=" + req.getUserId() + sb + " -> archive_time=" + archive.time);
                return new Reply(200, CryptoUtils.xor(Storage.UpdateArchiveResp.newBuilder().setArchiveTime(archive.time)
                        .build().toByteArray(), bid));
            }
            case "/v2/fetch": {
                Storage.FetchArchiveReq req = Storage.FetchArchiveReq.parseFrom(plain);
                Archive archive = archives.get(key(req.getBundleId(), req.getUserId(), req.getArchiveId()));
                Storage.FetchArchiveResp.Builder resp = Storage.FetchArchiveResp.newBuilder();
                if (archive != null) {
                    synchronized (archive) {
                        for (Map.Entry<String, ByteString> e : archive.values.entrySet()) {
                            if (req.getArchiveKeyCount() == 0 || req.getArchiveKeyList().contains(e.getKey())) {
                                resp.putArchive(e.getKey(), e.getValue());
                            }
                        }
                        resp.setArchiveTime(archive.time);
                    }
                }
                record("fetch user_id=" + req.getUserId() + " keys=" + resp.getArchiveMap().keySet()
                        + " -> archive_time=" + resp.getArchiveTime());
                return new Reply(200, CryptoUtils.xor(resp.build().toByteArray(), bid));
            }
            default:
                record("unknown path " + exchange.getRequestURI());
                return new Reply(404, new byte[0]);
        }
    }

    private static String key(String bundleId, String userId, int archiveId) {
        return bundleId + "/" + userId + "/" + archiveId;
    }
}
