// Stand-in base for the maker's HTTP services, for runs and tests only: a local server that keeps what it received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenratra.auth.codec.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Serves every path of the routed hosts on one port of 127.0.0.1. Each request is handed to handle,
 * which records what it understood and answers; an exception answers 500.
 */
public abstract class HttpStandIn {

    /** One line per request, in arrival order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private HttpServer server;

    /** Maps kept across runs in the file <standin.state>/<class name> when that property names a directory. */
    private final List<Map> kept = new ArrayList<>();
    private final File state = System.getProperty("standin.state") == null ? null
            : new File(System.getProperty("standin.state"), getClass().getSimpleName());

    protected <M extends Map> M kept(M map) {
        kept.add(map);
        return map;
    }

    /** A reply: status and body. */
    protected static final class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    protected abstract Reply handle(HttpExchange exchange, byte[] body) throws Exception;

    public HttpStandIn start(String... hosts) throws Exception {
        if (state != null && state.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(state))) {
                List<Map> maps = (List<Map>) in.readObject();
                for (int i = 0; i < kept.size(); i++) kept.get(i).putAll(maps.get(i));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                synchronized (this) {
                    reply = handle(exchange, readAll(exchange.getRequestBody()));
                    if (state != null) {
                        state.getParentFile().mkdirs();
                        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(state))) {
                            out.writeObject(new ArrayList<>(kept));
                        }
                    }
                }
            } catch (Exception e) {
                record(exchange.getRequestURI().getPath() + " failed: " + e);
                reply = new Reply(500, new byte[0]);
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply.body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        for (String host : hosts) {
            Routing.route(host, server.getAddress().getPort());
        }
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    protected void record(String line) {
        received.add(line);
        System.out.println("[" + getClass().getSimpleName() + "] " + line);
    }

    /**
     * Undoes the request body's encoding: checks x-ass-sn (hex SHA-256 of the body and x-ass-nid),
     * xors with the x-ass-bid header, then gunzips when content-encoding says gzip.
     */
    protected static byte[] decodeBody(HttpExchange exchange, byte[] body) throws Exception {
        if (!CryptoUtils.sign(body, exchange.getRequestHeaders().getFirst("x-ass-nid")).equals(exchange.getRequestHeaders().getFirst("x-ass-sn"))) {
            throw new SecurityException("bad x-ass-sn");
        }
        byte[] plain = CryptoUtils.xor(body, exchange.getRequestHeaders().getFirst("x-ass-bid"));
        return "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("content-encoding")) ? gunzip(plain) : plain;
    }

    protected static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }
}
