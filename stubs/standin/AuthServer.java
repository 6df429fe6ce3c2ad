// Stand-in for the maker's auth service (/v2/reg, /v2/login, /v2/move), for runs and tests only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.zenratra.auth.StringUtils.Auth;
import com.zenratra.auth.codec.CryptoUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps users in memory: a device id registers to the same user again; login answers 200 for a
 * known user id and 401 otherwise; a move gives the device its user and records the old id.
 * Answers are protobuf, xored with the request's x-ass-bid.
 */
public class AuthServer extends HttpStandIn {

    public static final String[] HOSTS = {"ass.nimbus.example", "ass.nimbus-cn.example"};

    /** bundle id + "/" + device id -> user id */
    public final Map<String, String> users = kept(new ConcurrentHashMap<>());

    @Override
    protected Reply handle(HttpExchange exchange, byte[] body) throws Exception {
        String bid = exchange.getRequestHeaders().getFirst("x-ass-bid");
        byte[] plain = decodeBody(exchange, body);
        switch (exchange.getRequestURI().getPath()) {
            case "/v2/reg": {
                Auth.DeviceRegReq req = Auth.DeviceRegReq.parseFrom(plain);
                String userId = userFor(req.getBundleId(), req.getDeviceId());
                record("reg device_id=" + req.getDeviceId() + " -> user_id=" + userId);
                return new Reply(200, CryptoUtils.xor(Auth.DeviceRegResp.newBuilder().setUserId(userId)
                        .setArchiveId(1).setUserToken(userId.hashCode() & 0xFFFF).build().toByteArray(), bid));
            }
            case "/v2/login": {
                Auth.UserLoginReq req = Auth.UserLoginReq.parseFrom(plain);
                boolean known = users.containsValue(req.getUserId()) || users.containsValue(req.getDeviceId());
                record("login user_id=" + req.getUserId() + " device_id=" + req.getDeviceId() + " -> " + (known ? 200 : 401));
                return new Reply(known ? 200 : 401, new byte[0]);
            }
            case "/v2/move": {
                Auth.UserMoveReq req = Auth.UserMoveReq.parseFrom(plain);
                String userId = userFor(req.getBundleId(), req.getDeviceId());
                record("move old user_id=" + req.getUserId() + " device_id=" + req.getDeviceId() + " -> user_id=" + userId);
                return new Reply(200, CryptoUtils.xor(Auth.UserMoveResp.newBuilder().setUserId(userId).setArchiveId(1)
                        .build().toByteArray(), bid));
            }
            default:
                record("unknown path " + exchange.getRequestURI());
                return new Reply(404, new byte[0]);
        }
    }

    private String userFor(String bundleId, String deviceId) {
        return users.computeIfAbsent(bundleId + "/" + deviceId, k -> "u" + (10000 + users.size()));
    }
}
