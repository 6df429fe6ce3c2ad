// Stand-in for the maker's analytics services (fid, config, A/B and track hosts), for runs and tests only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.zenratra.auth.net.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * fid: POST /sapi/v5/1/{appId} with {did, sign}; the sign must be md5(did + appId + "eas1"); one
 * fid per app and device. config: GET /sapi/v5/config/{appId} answers the config object given;
 * POST there is the A/B request, answered with the experiments given, or code 2001 when none are.
 * track: POST .../track/... with base64 of gzip of a JSON array; the events are decoded and kept.
 */
public class AnalyticsServer extends HttpStandIn {

    public static final String[] HOSTS = {
            "epcfg.analytics-global.example", "epcfg.analytics-cn.example",
            "e5log1.analytics-global.example", "e5log1.analytics-cn.example", "e3log1.analytics-global.example",
            "e5log1.tracker.example", "e5log2.tracker.example", "e5log3.tracker.example",
            "e5log1.tracker-cn.example", "e5log2.tracker-cn.example", "e5log3.tracker-cn.example",
            "e3log1.tracker.example", "e3log2.tracker.example", "e3log3.tracker.example"};

    /** The object the config GET answers: analytics settings and "configs" values. */
    public volatile JSONObject config = new JSONObject();
    /** The experiments the A/B POST answers; empty gives code 2001. */
    public volatile JSONArray experiments = new JSONArray();

    /** The next this many fid requests answer 500, as a failing service would. */
    public volatile int fidFailures;
    /** When set, the next fid request past fidFailures answers 200 with this body, once. */
    public volatile String fidBody;
    public final Map<String, String> fids = kept(new ConcurrentHashMap<>());
    /** Each tracked event or user record, with the path it came to. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> eventPaths = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected Reply handle(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String appId = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/sapi/v5/1/")) {
            JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String did = req.getString("did");
            if (fidFailures > 0) {
                fidFailures--;
                record("fid app=" + appId + " did=" + did + " -> 500");
                return new Reply(500, new byte[0]);
            }
            String answer = fidBody;
            if (answer != null) {
                fidBody = null;
                record("fid app=" + appId + " did=" + did + " -> 200 " + answer);
                return new Reply(200, answer.getBytes(StandardCharsets.UTF_8));
            }
            if (!CryptoUtils.md5(did + appId + "eas1").equals(req.optString("sign"))) {
                record("fid app=" + appId + " did=" + did + " -> bad sign");
                return new Reply(403, new byte[0]);
            }
            String fid = fids.computeIfAbsent(appId + "/" + did, k -> "fid" + (1000 + fids.size()));
            record("fid app=" + appId + " did=" + did + " -> " + fid);
            return json(new JSONObject().put("fid", fid).put("appid", appId));
        }
        if (path.startsWith("/sapi/v5/config/") && method.equals("GET")) {
            record("config app=" + appId + " -> " + config);
            return json(config);
        }
        if (path.startsWith("/sapi/v5/config/")) {
            JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject answer = experiments.length() == 0
                    ? new JSONObject().put("code", 2001).put("msg", "no experiment for this device")
                    : new JSONObject().put("code", 0).put("experiments", experiments);
            record("abtest app=" + appId + " did=" + req.optString("did") + " history=" + req.opt("history") + " -> code " + answer.getInt("code"));
            return json(answer);
        }
        if (path.contains("/track/")) {
            JSONArray rows = new JSONArray(new String(gunzip(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                events.add(row);
                eventPaths.add(path);
                record("track " + path + " " + row.optString("__event_name", row.optString("__data_type")) + " " + row);
            }
            return new Reply(200, new byte[0]);
        }
        record("unknown " + method + " " + exchange.getRequestURI());
        return new Reply(404, new byte[0]);
    }

    private static Reply json(JSONObject answer) {
        return new Reply(200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
