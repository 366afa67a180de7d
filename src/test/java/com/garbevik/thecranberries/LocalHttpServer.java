package com.garbevik.thecranberries;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server for tests. As the JVM's HTTP proxy it also answers for the reserved
 * example.com URLs that the app ships, so no test reaches past this machine.
 */
final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;
    private final CountDownLatch held = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);
    private volatile boolean heldTooLong;

    LocalHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Answers requests for {@code path} with {@code body}, of which only the first {@code head}
     * bytes go out until release() (30 s at most). A proxied request matches on its path.
     */
    LocalHttpServer serve(String path, String contentType, byte[] body, int head) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, head);
                out.flush();
                if (head < body.length) {
                    held.countDown();
                    heldTooLong = !released.await(30, TimeUnit.SECONDS);
                }
                out.write(body, head, body.length - head);
            } catch (InterruptedException | IOException e) {
                // The client went away, e.g. a cancelled download.
            }
        });
        return this;
    }

    LocalHttpServer serve(String path, String contentType, byte[] body) {
        return serve(path, contentType, body, body.length);
    }

    /** Waits until an answer has sent its head and holds back the rest (30 s at most). */
    boolean awaitHeld() throws InterruptedException {
        return held.await(30, TimeUnit.SECONDS);
    }

    /** Sends the rest of the held answers; false if the 30 s had passed and it was sent already. */
    boolean release() {
        released.countDown();
        return !heldTooLong;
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
        released.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
    }
}
