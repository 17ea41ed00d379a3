/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): notified of AppLib's lifecycle events.
 */
package fi.tkk.netlab.dtn.scampi.applib;

/**
 * Receives the lifecycle events of an {@link AppLib}.
 */
public interface AppLibLifecycleListener {
    /**
     * Connected to the middleware, which has the given node id.
     */
    void onConnected(String scampiId);

    /**
     * The connection to the middleware was lost.
     */
    void onDisconnected();

    /**
     * A connection attempt to the middleware failed.
     */
    void onConnectFailed();

    /**
     * AppLib was stopped.
     */
    void onStopped();
}
