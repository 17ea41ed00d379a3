/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): receives the messages of a subscribed service.
 */
package fi.tkk.netlab.dtn.scampi.applib;

/**
 * Receives the messages that the middleware forwards for a service.
 */
public interface MessageReceivedCallback {
    void messageReceived(SCAMPIMessage message, String service);
}
