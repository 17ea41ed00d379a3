/*
 * Exercises the JavaScript bridge end to end under Robolectric. setUp builds an activity with a
 * WebView, reserves a free loopback port and registers the built interface under the name
 * "scampi". Each test calls the page-facing methods by reflection, may run a Middleware on that
 * port, and reads what reached the page from the WebView's last loaded URL. That URL is a callback
 * call whose two arguments are JSON texts, the content and then the settings. Refusals are counted
 * as error entries logged under the interface's tag.
 */
package com.ralbeno.scampi.android.html5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.tkk.netlab.dtn.scampi.middleware.Middleware;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs of the page: an app's WebView holding the interface, the page's
 * calls made as the WebView makes them, the stand-in middleware on a free
 * port.
 */
@RunWith(RobolectricTestRunner.class)
public class ScampiJavaScriptInterfaceTest {
    /**
     * Settings with only an app tag, for calls where the other settings don't matter.
     */
    private static final String SETTINGS = "{\"appTag\":\"tag\"}";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private WebView webView;
    private File storage;
    private int port;
    private Middleware middleware;
    private ScampiJavaScriptInterface.InterfaceInstance instance;

    @Before
    public void setUp() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class)
                .setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        storage = folder.newFolder("storage");
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // Middleware can bind the same port later, assuming nothing else takes it in between.
        try (ServerSocket socket = new ServerSocket(0, 1,
                InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // A 50 ms reconnect interval makes retries frequent enough to fit in the tests' 200 to 300
        // ms waits.
        instance = ScampiJavaScriptInterface.builder(webView, storage)
                .appLibPort(port)
                .appLibReconnectInterval(50, TimeUnit.MILLISECONDS).build();
        // The name must match the one page() looks up.
        webView.addJavascriptInterface(instance.javaScriptInterface, "scampi");
    }

    @After
    public void tearDown() throws Exception {
        instance.controller.stop();
        // Null when a test never started the middleware.
        if (middleware != null) {
            middleware.close();
        }
    }

    @Test
    public void retriesUntilTheMiddlewareRunsAndStopsForGood()
            throws Exception {
        // Subscribing and publishing happen while nothing listens on the port, so the publication
        // has to be kept until a connection succeeds.
        instance.controller.start();
        page("subscribe", "svc", "cb");
        page("publish", "{\"text\":\"queued\"}", SETTINGS, "svc");
        Thread.sleep(200);
        startMiddleware();
        // With no previous URL, the first URL loaded at all is accepted.
        assertEquals("queued", content(awaitUrl(null)).get("text")
                .getAsString());

        instance.controller.stop();
        // Remembered so the check below can show that nothing new was loaded after stop.
        final String last = shadowOf(webView).getLastLoadedUrl();
        page("publish", "{\"text\":\"late\"}", SETTINGS, "svc");
        Thread.sleep(300);
        // Runs any load posted to the main looper, so a late delivery would show up in the last
        // URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, shadowOf(webView).getLastLoadedUrl());
        // Exactly one error: the publish after stop; the failed connection attempts before the
        // middleware ran must log none.
        assertEquals(1, errors());
    }

    @Test
    public void publishedMessageReachesTheSubscriber() throws Exception {
        startMiddleware();
        final File photo = folder.newFile("photo.bin");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        final JsonObject content = new JsonObject();
        content.addProperty("text", "hello");
        content.addProperty("number", 4.5);
        content.addProperty("photo", photo.getAbsolutePath());

        instance.controller.start();
        page("subscribe", "pictures", "onMessage");
        // Listing "photo" in fileProperties makes its value be read as a file path and sent as
        // bytes.
        page("publish", content.toString(), "{\"appTag\":\"pics\","
                + "\"lifetime\":3600,\"persistent\":true,"
                + "\"fileProperties\":[\"photo\"]}", "pictures");

        final String url = awaitUrl(null);
        assertTrue(url, url.startsWith("javascript:onMessage("));
        final JsonObject received = content(url);
        assertEquals("hello", received.get("text").getAsString());
        assertEquals(4.5, received.get("number").getAsDouble(), 0);
        // The receiver stores a file item in the storage folder as the app tag, a dash and the
        // property name: "pics" and "photo" give "pics-photo".
        final File backing = new File(storage, "pics-photo");
        assertEquals(backing.getAbsolutePath(),
                received.get("photo").getAsString());
        // Index 2 is the last of the bytes 1, 2, 3 written above.
        assertEquals(3, Files.readAllBytes(backing.toPath())[2]);
        // The callback's second argument carries the message settings back to the page.
        final JsonObject settings = arguments(url).get(1).getAsJsonObject();
        assertEquals("pics", settings.get("appTag").getAsString());
        assertEquals(3600, settings.get("lifetime").getAsLong());
        assertTrue(settings.get("persistent").getAsBoolean());
        assertEquals("[\"photo\"]", settings.get("fileProperties").toString());
    }

    @Test
    public void refusesMissingOrInvalidParametersAndCallsBeforeStart()
            throws Exception {
        final String content = "{\"text\":\"x\"}";
        // Both calls come before start, so each must be refused: 2 errors.
        page("publish", content, SETTINGS, "svc");
        page("subscribe", "svc", "cb");
        instance.controller.start();
        // Each row breaks one rule: null or empty content, settings or service, content that is
        // not valid JSON ("{"), or settings that are not an object ("[]").
        final String[][] publishes = { { null, SETTINGS, "svc" },
                { "", SETTINGS, "svc" }, { content, null, "svc" },
                { content, "", "svc" }, { content, SETTINGS, null },
                { content, SETTINGS, "" }, { "{", SETTINGS, "svc" },
                { content, "[]", "svc" } };
        for (final String[] arguments : publishes) {
            page("publish", arguments);
        }
        final String[][] subscribes = { { null, "cb" }, { "", "cb" },
                { "svc", null }, { "svc", "" } };
        for (final String[] arguments : subscribes) {
            page("subscribe", arguments);
        }
        // 2 calls before start, 8 bad publishes and 4 bad subscribes give 14.
        assertEquals(14, errors());
    }

    private void startMiddleware() throws Exception {
        middleware = new Middleware(port);
        middleware.start();
    }

    /**
     * Calls the object that the WebView holds as the page does: only a
     * method marked for JavaScript can be reached.
     */
    private void page(final String name, final String... arguments)
            throws Exception {
        final Object target = shadowOf(webView).getJavascriptInterface(
                "scampi");
        // getMethods lists only public methods, inherited ones included; the first one with the
        // name and the annotation is called, so overloads are not told apart.
        for (final Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                // Casting to Object[] spreads the array as the arguments, so a null element passes
                // a null argument.
                method.invoke(target, (Object[]) arguments);
                return;
            }
        }
        fail("The page can't call " + name);
    }

    private static int errors() {
        int count = 0;
        for (final ShadowLog.LogItem item : ShadowLog
                .getLogsForTag(ScampiJavaScriptInterface.TAG)) {
            // Only entries of error level count; other levels under the same tag are ignored.
            if (item.type == Log.ERROR) {
                count++;
            }
        }
        return count;
    }

    /**
     * Waits a bounded time for the WebView to load a URL other than the
     * given one.
     */
    private String awaitUrl(final String previous) throws Exception {
        // Gives up after 10 seconds, polling every 20 ms.
        final long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper first, so a load posted there has happened
            // before the URL is read.
            shadowOf(Looper.getMainLooper()).idle();
            final String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(previous)) {
                return url;
            }
            Thread.sleep(20);
        }
        fail("Nothing reached the page");
        return null;
    }

    /**
     * The JSON texts passed to the page's callback.
     */
    private static JsonArray arguments(final String url) {
        // Takes the text between the first '(' and the last ')': for cb("{..}","{..}") it gets
        // "{..}","{..}", which in brackets parses as an array of two strings, each then parsed
        // again as JSON.
        final String call = url.substring(url.indexOf('(') + 1,
                url.lastIndexOf(')'));
        final JsonArray texts = JsonParser.parseString("[" + call + "]")
                .getAsJsonArray();
        final JsonArray parsed = new JsonArray();
        parsed.add(JsonParser.parseString(texts.get(0).getAsString()));
        parsed.add(JsonParser.parseString(texts.get(1).getAsString()));
        return parsed;
    }

    private static JsonObject content(final String url) {
        return arguments(url).get(0).getAsJsonObject();
    }
}
