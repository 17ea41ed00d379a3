package com.ralbeno.scampi.android.html5;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import fi.tkk.netlab.dtn.scampi.applib.AppLib;
import fi.tkk.netlab.dtn.scampi.applib.AppLib.State;
import fi.tkk.netlab.dtn.scampi.applib.AppLibLifecycleListener;
import fi.tkk.netlab.dtn.scampi.applib.MessageReceivedCallback;
import fi.tkk.netlab.dtn.scampi.applib.SCAMPIMessage;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Provides SCAMPI connectivity for JavaScript (an object of the class can be
 * inserted to a WebView). The retry strategy for connecting to the middleware
 * is very simple, reconnect every {@link #reconnectMillis} milliseconds after
 * the connection is lost or a connection attempt fails.
 */
public final class ScampiJavaScriptInterface {
    public final static String TAG = ScampiJavaScriptInterface.class
            .getSimpleName();

    /**
     * The default amount of time in seconds before retrying a connection to
     * the middleware.
     */
    public static final long DEFAULT_RETRY_SECONDS = 10;

    /**
     * Pairs the object handed to JavaScript with the controller of the same instance, so the
     * embedding code starts and stops exactly the AppLib that the injected object uses.
     */
    public static final class InterfaceInstance {
        /**
         * The object to inject into the webview.
         */
        final public ScampiJavaScriptInterface javaScriptInterface;
        /**
         * The object through which the interface is controlled. Call
         * start() before calling publish/subscribe, anything else will fail.
         */
        final public Controller controller;

        public InterfaceInstance(final ScampiJavaScriptInterface javaScriptInterface) {
            this.javaScriptInterface = javaScriptInterface;
            this.controller = javaScriptInterface.controller;
        }
    }

    /**
     * Starts and stops the AppLib instance. Calling start() after calling
     * stop() is incorrect but there are no safeguards against it.
     */
    public final class Controller {
        /**
         * Starts AppLib and schedules an immediate connection attempt.
         */
        public final void start() {
            applib.start();
            // The first attempt runs on the timer thread with no delay. It connects only if AppLib
            // reports IDLE by then, and a failure feeds back into the retry loop through the
            // lifecycle listener.
            scheduleConnect(0, TimeUnit.MILLISECONDS);
        }

        /**
         * Stops AppLib and the connect timer. A pending scheduled connect
         * will not connect after this has been called.
         */
        public final void stop() {
            applib.stop();
            // shutdownNow discards connect tasks still waiting. A task already running checks the
            // lifecycle state before it connects.
            timer.shutdownNow();
        }
    }

    private ScampiJavaScriptInterface(final Builder builder) {
        this.reconnectMillis = builder.appLibRetryInterval;
        this.webView = builder.webView;
        this.fileStorage = builder.fileStorage;

        controller = new Controller();
        // AppLib is only built here; nothing connects until Controller.start().
        applib = AppLib.builder().port(builder.appLibPort).build();
        // Without this listener a lost connection or a failed attempt would never be retried.
        applib.addLifecycleListener(new LifecycleListener());

        // A single thread, so scheduled connect attempts run one at a time and never overlap.
        timer = Executors.newSingleThreadScheduledExecutor();
    }

    /*
     * FIXME: Builder provides no indication of whether a parameter is
     * necessary, or what they are. This should be improved somehow.
     */
    public static final class Builder {
        private final WebView webView;
        private final File fileStorage;
        /**
         * The port number for the AppLib instance to use. The default is 7744.
         */
        private int appLibPort = 7744;
        /**
         * The interval in milliseconds that a connection retry with the
         * middleware will wait.
         */
        private long appLibRetryInterval = TimeUnit.MILLISECONDS.convert(
                DEFAULT_RETRY_SECONDS, TimeUnit.SECONDS);

        /**
         * Create a builder. The given directory is used for storing the
         * binary content of received messages. It is good to ensure this
         * directory is there as this won't make the directory.
         * 
         * The WebView is used for making JavaScript calls to notify that a
         * message was received in response to a subscription. The calls are
         * posted to the WebView so that they run in its thread.
         * 
         * @param webView
         *            the WebView that will contain this interface instance.
         * @param fileStorage
         *            the directory for received binary content.
         */
        public Builder(final WebView webView, final File fileStorage) {
            this.webView = webView;
            this.fileStorage = fileStorage;
        }

        public final Builder appLibPort(final int port) {
            this.appLibPort = port;
            return this;
        }

        /**
         * @param interval
         *            The interval between reconnection attempts.
         * @param timeUnit
         *            the unit of the interval parameter.
         * @return this builder
         */
        public final Builder appLibReconnectInterval(final long interval,
                final TimeUnit timeUnit) {
            // TimeUnit.convert truncates: 1500 microseconds become 1 ms, and 999 microseconds
            // become 0, which retries at once. Very large values saturate at Long.MAX_VALUE.
            this.appLibRetryInterval = TimeUnit.MILLISECONDS.convert(interval,
                    timeUnit);
            return this;
        }

        public InterfaceInstance build() {
            final ScampiJavaScriptInterface intf = new ScampiJavaScriptInterface(
                    this);
            return new InterfaceInstance(intf);
        }
    }

    public static Builder builder(final WebView webView, final File fileStorage) {
        return new Builder(webView, fileStorage);
    }

    private final File fileStorage;
    private final AppLib applib;
    private final Controller controller;
    private final WebView webView;
    /**
     * Delay before reconnecting to the middleware when the connection is lost
     * or a connection attempt fails.
     */
    private final long reconnectMillis;
    /**
     * A timer for doing connections to the middleware.
     */
    private final ScheduledExecutorService timer;

    /**
     * Publish data to SCAMPI. See
     * {@code ScampiJsonMarshall.jsonToMessage(String, String)}.
     * 
     * @param contentJson
     *            the message contents
     * @param settingsJson
     *            message settings such as lifetime
     * @param service
     *            the service to publish to
     */
    @JavascriptInterface
    public void publish(final String contentJson, final String settingsJson,
            final String service) {
        // Null and empty strings are both rejected. JavaScript gets no return value either way;
        // the only trace is the log entry.
        if (contentJson == null || contentJson.length() == 0
                || settingsJson == null || settingsJson.length() == 0
                || service == null || service.length() == 0) {
            Log.e(TAG,
                    "Invalid invocation of publish() from JavaScript. "
                            + "Missing parameters.");
            return;
        }

        final State state = applib.getLifecycleState();
        // Only NEW and TERMINATED are refused; every other state passes through to AppLib.
        if (state == State.NEW || state == State.TERMINATED) {
            Log.e(TAG,
                    "JavaScript tried to call publish() in incorrect lifecycle"
                            + " state. "
                            + "Call Controller.start() before publishing and don't call publish after "
                            + "Controller.stop()");
            return;
        }

        final SCAMPIMessage message;
        try {
            message = ScampiJsonMarshall.jsonToMessage(contentJson,
                    settingsJson);
        } catch (final JsonParseException | ClassCastException e) {
            Log.e(TAG, "Invalid invocation of publish() from JavaScript. "
                    + "Content and settings must be JSON objects.");
            return;
        }
        // An interrupt drops the message, leaving only a debug log.
        try {
            applib.publish(message, service);
        } catch (final InterruptedException e) {
            Log.d(TAG, "Interrupted while publishing.");
        }
    }

    /**
     * Ask SCAMPI to register a subscription. Received messages are passed to
     * the named JavaScript function as content and settings JSON strings.
     * 
     * @param service
     *            the service to subscribe to
     * @param callback
     *            the name of the JavaScript function to call
     */
    @JavascriptInterface
    public void subscribe(final String service, final String callback) {
        if (service == null || service.length() == 0 || callback == null
                || callback.length() == 0) {
            Log.e(TAG,
                    "Invalid invocation of subscribe() from JavaScript. "
                            + "Missing parameters.");
            return;
        }

        final State state = applib.getLifecycleState();
        if (state == State.NEW || state == State.TERMINATED) {
            Log.e(TAG,
                    "JavaScript tried to call subscribe() in incorrect "
                            + "lifecycle state. "
                            + "Call Controller.start() before subscribing and don't call subscribe "
                            + "after Controller.stop().");
            return;
        }

        // The callback is registered before subscribing, so it is in place for anything delivered
        // once the subscription exists.
        applib.addMessageReceivedCallback(service, new MessageReceivedCallback() {
            @Override
            public void messageReceived(final SCAMPIMessage message,
                    final String service) {
                // Binary parts are moved into fileStorage here. JavaScript receives their absolute
                // paths, and their names are listed under fileProperties in the settings.
                final ScampiJsonMarshall.ScampiJsonMessage jsonMessage = ScampiJsonMarshall
                        .messageToJson(message, fileStorage);
                // Example: content {"a":"x"} is passed as the literal "{\"a\":\"x\"}", so a
                // callback named onMsg runs as onMsg("{\"a\":\"x\"}", "...").
                final String contentJson = jsonMessage.content.toString();
                final String settingsJson = jsonMessage.settings
                        .toString();

                // Pass the JSON texts as escaped JavaScript string literals
                final String url = "javascript:" + callback + "("
                        + new JsonPrimitive(contentJson).toString() + ", "
                        + new JsonPrimitive(settingsJson).toString() + ");";
                // loadUrl is posted so it runs on the WebView's thread rather than on the thread
                // delivering the message.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }
        });

        try {
            applib.subscribe(service);
        } catch (final InterruptedException e) {
            Log.d(TAG, "Interrupted while subscribing.");
        }
    }

    /**
     * Drives the reconnect loop: disconnects and failed attempts reschedule a connect, while
     * stopping does not.
     */
    private class LifecycleListener implements AppLibLifecycleListener {
        @Override
        public void onConnected(String scampiId) {
            Log.d(TAG, "Middleware connected: " + scampiId);
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG,
                    "Middleware disconnected. Retrying in "
                            + reconnectMillis + " ms.");
            // Each disconnect or failed attempt schedules exactly one new attempt. A failing
            // attempt ends in onConnectFailed again, which keeps the loop going until a connect
            // succeeds or AppLib is no longer IDLE when the task runs.
            scheduleConnect(reconnectMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectFailed() {
            Log.d(TAG,
                    "Middleware connection failed. Retrying in "
                            + reconnectMillis + " ms.");
            scheduleConnect(reconnectMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onStopped() {
            Log.d(TAG, "AppLib stopped");
        }
    }

    /**
     * Schedule a connect to SCAMPI. Together with the lifecycle listener this
     * retries until SCAMPI is reached, or AppLib is stopped.
     */
    private void scheduleConnect(final long delay,
            final TimeUnit delayUnit) {
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // Only attempt to connect when this is correct. The user could
                // call Controller.stop() or Controller.start().
                if (applib.getLifecycleState() == State.IDLE) {
                    applib.connect();
                } else {
                    Log.d(TAG,
                            "Couldn't execute scheduled AppLib connect due "
                                    + "to incorrect lifecycle state.");
                }
            }
        }, delay, delayUnit);
    }

}
