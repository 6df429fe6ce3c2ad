// Stand-in network routing for runs and tests: sends the code's https service hosts to the local stand-in servers.
package standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

/**
 * Installs a URLStreamHandlerFactory for https once per JVM. An https URL whose host is routed
 * opens http://127.0.0.1:&lt;port&gt; with the same path and query; any other https host is unknown,
 * as on a closed network. Routes live in system properties, so every class loader sees one table.
 */
public final class Routing {

    private static final String PREFIX = "standin.route.";

    private Routing() {
    }

    public static void route(String host, int port) {
        synchronized (System.class) {
            if (System.getProperty(PREFIX + "installed") == null) {
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Handler() : null);
                System.setProperty(PREFIX + "installed", "true");
            }
        }
        System.setProperty(PREFIX + host, String.valueOf(port));
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty(PREFIX + url.getHost());
            if (port == null) {
                throw new UnknownHostException(url.getHost());
            }
            return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
