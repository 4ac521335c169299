package com.tormenix.forshared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local HTTP server that every http:// request of the app reaches through the proxy properties.
 * Routes are "host/path" or, for the app server, its JSON action. A test's @Rule: it runs for each
 * test.
 */
public class TestHttp extends ExternalResource {

    public interface Handler {
        /**
         * The request body has already been read as UTF-8 and is passed in, since the stream can
         * only be read once.
         */
        void handle(HttpExchange exchange, String body) throws Exception;
    }

    /**
     * Filled by server threads and read by the test thread, hence the copy-on-write list; each
     * entry is the route key, URI, Range header and body, joined by spaces.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Concurrent because a test can replace routes while server threads are looking them up.
     */
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            String key = exchange.getRequestURI().getHost() + exchange.getRequestURI().getPath();
            try {
                // A body that is not JSON, or has no string "action", throws JSONException, and
                // the host plus path stays the key.
                key = new JSONObject(body).getString("action");
            } catch (JSONException notAppServer) {
            }
            // A request with no Range header is logged with "null" in that place.
            requests.add(key + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Range") + " " + body);
            Handler handler = routes.get(key);
            try {
                // A missing route and any exception thrown by a handler both end as a 404 whose
                // body is the exception text.
                if (handler == null) throw new IOException("no route " + key);
                handler.handle(exchange, body);
            } catch (Exception e) {
                send(exchange, 404, e.toString());
            }
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a handler held on a latch does not
        // stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * A later call with the same route replaces the earlier handler, which is how a test swaps a
     * failing answer in and out.
     */
    public TestHttp on(String route, Handler handler) {
        routes.put(route, handler);
        return this;
    }

    public TestHttp on(String route, String json) {
        return on(route, (exchange, body) -> send(exchange, 200, json));
    }

    public static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // For sendResponseHeaders, -1 means no body and 0 would mean chunked, so an empty text
        // must pass -1.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Runs the main looper until the condition holds, while AsyncTasks finish on their threads.
     */
    public static void await(BooleanSupplier condition) {
        // Fails the test after ten seconds without the condition.
        if (!runMainLooper(10000, condition)) throw new AssertionError("timed out");
    }

    /**
     * Runs the main looper for a second, for work that should not happen.
     */
    public static void runMainLooperForASecond() {
        // The condition never holds, so the looper runs for the full second.
        runMainLooper(1000, () -> false);
    }

    /**
     * Idles the main looper every 10 ms for up to millis; true as soon as the condition holds.
     */
    private static boolean runMainLooper(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so main-thread results of background work are handled; the
            // 10 ms sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * The message of the dialog shown last.
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the framework message view, so it works only for a dialog that shows its message
        // there.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
