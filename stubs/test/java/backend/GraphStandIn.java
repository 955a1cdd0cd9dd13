/*
 * Stand-in for Facebook's Graph API (https://graph.facebook.com), which cannot be reached here. The
 * Facebook SDK builds its Graph URLs as https://graph.<domain>/..., so no setting points it at
 * http: install() sets, once per JVM, an "https" URL handler that sends the Graph host's requests to
 * the backend stand-in's /graph paths (answered from its seed Facebook accounts) and refuses every
 * other https host with an IOException.
 */
package backend;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class GraphStandIn {
    private static final String INSTALLED = "weldevia.graph.standin";

    private GraphStandIn() {
    }

    /** Routes https://graph.facebook.com to backend's /graph from now on (a no-op when already done in this JVM). */
    public static synchronized void install(BackendStandIn backend) {
        // URL's factory is JVM-wide, while this class may be loaded once per Robolectric sandbox.
        if (System.getProperty(INSTALLED) != null) return;
        final String base = backend.api.replace("/api", "/graph");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"graph.facebook.com".equals(u.getHost())) throw new IOException("No route to " + u.getHost() + " in tests");
                URLConnection c = new URL(base + u.getFile()).openConnection();
                // The SDK sets chunked streaming on every request; the JDK's connection then writes a
                // body even for a GET, which it allows only with output on (it sends a POST). The
                // Graph paths read only path and query, so the method does not matter to them.
                c.setDoOutput(true);
                return c;
            }
        });
        System.setProperty(INSTALLED, "true");
    }
}
