package com.garbevik.thecranberries;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A loopback HTTP server for tests. As the JVM's HTTP proxy it also answers for the reserved
 * example.com URLs that the app ships, so no test reaches past this machine.
 */
final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;

    LocalHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Answers requests for {@code path} with {@code body}, sent in pieces of {@code chunk} bytes
     * with {@code pauseMillis} between them (0 = at once). A proxied request matches on its path.
     */
    LocalHttpServer serve(String path, String contentType, byte[] body, int chunk, long pauseMillis) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += chunk) {
                    out.write(body, i, Math.min(chunk, body.length - i));
                    out.flush();
                    if (pauseMillis > 0) {
                        Thread.sleep(pauseMillis);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // The client went away, e.g. a cancelled download.
            }
        });
        return this;
    }

    LocalHttpServer serve(String path, String contentType, byte[] body) {
        return serve(path, contentType, body, Math.max(body.length, 1), 0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Routes plain-http URLs of any host, such as example.com, to this server. */
    LocalHttpServer asProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
    }
}
