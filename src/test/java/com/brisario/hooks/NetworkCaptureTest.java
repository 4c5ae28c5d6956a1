/*
 * Tests that network request capture logs one event per distinct request through each supported
 * HTTP client hook. Before each test a local HttpServer is started on a free port, and it answers
 * every path with a JSON "{}" body. Each test drives a real client through a hook's around-advice,
 * built with the around helper from AroundCallTestSupport, and then checks the events list that
 * the base class fills. The last test calls NetworkCaptureService directly to show which requests
 * it filters out.
 */
package com.brisario.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.coverage.network.NetworkCaptureService;
import com.brisario.mobileprotect.coverage.network.RequestData;
import com.sun.net.httpserver.HttpServer;

import hooks.StringDecoder;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Network capture around real requests to a server on this machine.
 */
public class NetworkCaptureTest extends AroundCallTestSupport {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, so base must be built from the port actually bound.
        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" matches every path, so /items, /legacy, /volley and /other all
        // get the same 200 "{}" reply.
        server.createContext("/", exchange -> {
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is given up front, so the reply carries a fixed Content-Length instead of
            // chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, before the next test starts its own.
        server.stop(0);
    }

    /**
     * Reading the body fully and closing the Response in try-with-resources finishes the call,
     * including its interceptors, before the test checks events.
     */
    private static String body(OkHttpClient client, String url) throws Exception {
        try (Response response = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void okHttpClientsCarryTheInterceptorWhichLogsEachRequestOnce() throws Throwable {
        // The builder-constructor advice returns the builder with the capture interceptor
        // attached. The two URLs differ only in their query, and exactly one event is expected, so
        // the second counts as a repeat.
        OkHttpClient.Builder builder = (OkHttpClient.Builder) OkHttpHooks.aspectOf().aroundOkhttpBuilderCtor(around(null, a -> new OkHttpClient.Builder()));
        OkHttpClient client = builder.build();
        assertEquals("{}", body(client, base + "/items?page=1"));
        assertEquals("{}", body(client, base + "/items?page=2"));
        assertEquals(List.of(StringDecoder.decode(2167)), events);

        // A second advice covers the no-argument OkHttpClient constructor. The client it returns
        // has exactly one network interceptor, and a request to a new path adds a second event.
        OkHttpClient plain = (OkHttpClient) OkHttpHooks.aspectOf().aroundOkhttpBuilderCtor2(around(null, a -> new OkHttpClient()));
        assertEquals(1, plain.networkInterceptors().size());
        body(plain, base + "/other");
        assertEquals(2, events.size());
    }

    @Test
    public void httpUrlConnectionIsLoggedWhenItsResponseIsRead() throws Throwable {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/legacy").openConnection();
        // getResponseCode throws the checked IOException, which the lambda cannot throw, so it is
        // wrapped. The advice passes the 200 through and logs one event.
        Object code = new HttpUrlConnectionHooks().aroundHttpURLConnectionResponseCode(around(connection, a -> {
            try {
                return connection.getResponseCode();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }));
        assertEquals(200, code);
        assertEquals(List.of(StringDecoder.decode(2167)), events);
    }

    @Test
    public void volleyRequestsAreLoggedAsTheyAreQueued() throws Throwable {
        // The network stub throws on any dispatch, but the queue is never started, so add only
        // queues the request and the event comes from the add advice itself.
        RequestQueue queue = new RequestQueue(new NoCache(), queued -> { throw new VolleyError(); });
        StringRequest request = new StringRequest(Request.Method.GET, base + "/volley?x=1", response -> { }, error -> { });
        // The request is passed to around as the only argument, a[0], and the advice must return
        // the same request that add returned.
        assertEquals(request, VolleyHooks.aspectOf().aroundVolleyRequestQueueAdd(around(queue, a -> queue.add((Request<?>) a[0]), request), request));
        assertEquals(List.of(StringDecoder.decode(2167)), events);
    }

    @Test
    public void captureSkipsSiteLocalAddressesRepeatsAndADisabledConfig() {
        // A request to a 192.168 address is dropped without an event.
        NetworkCaptureService.INSTANCE.logRequest(new RequestData("http://192.168.0.9:8080/admin", "GET", "text/plain"));
        assertTrue(events.isEmpty());
        NetworkCaptureService.INSTANCE.logRequest(new RequestData("http://example.com/admin", "GET", "text/plain"));
        // The second call has the same URL, method and content type, so only the first is counted.
        NetworkCaptureService.INSTANCE.logRequest(new RequestData("http://example.com/admin", "GET", "text/plain"));
        assertEquals(1, events.size());
        // Turning off coverage metrics in the shared config stops logging, even for a request
        // whose method is new.
        MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.COVERAGE_METRICS).setEnabled(false);
        NetworkCaptureService.INSTANCE.logRequest(new RequestData("http://example.com/admin", "POST", "text/plain"));
        assertEquals(1, events.size());
    }
}
