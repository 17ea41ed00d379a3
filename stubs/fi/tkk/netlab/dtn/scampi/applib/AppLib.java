/*
 * Stand-in for the SCAMPI AppLib client library (not served by any
 * registry): connects an application to the SCAMPI middleware over a
 * loopback TCP socket, publishes messages and subscribes to services. The
 * frames are Java-serialized and shared with the stand-in middleware in
 * fi.tkk.netlab.dtn.scampi.middleware.
 */
package fi.tkk.netlab.dtn.scampi.applib;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's connection to the middleware. Publications and
 * subscriptions made while not connected are sent once connected, and the
 * subscriptions are sent again on every new connection.
 */
public final class AppLib {
    public enum State {
        NEW, IDLE, CONNECTED, TERMINATED
    }

    private final int port;
    private final List<AppLibLifecycleListener> listeners = new CopyOnWriteArrayList<AppLibLifecycleListener>();
    private final Map<String, List<MessageReceivedCallback>> callbacks = new ConcurrentHashMap<String, List<MessageReceivedCallback>>();
    private final Set<String> subscriptions = new LinkedHashSet<String>();
    private final List<Object[]> queue = new ArrayList<Object[]>();
    private State state = State.NEW;
    private Socket socket;
    private ObjectOutputStream out;

    private AppLib(final Builder builder) {
        this.port = builder.port;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int port = 7744;

        public Builder port(final int port) {
            this.port = port;
            return this;
        }

        public AppLib build() {
            return new AppLib(this);
        }
    }

    public synchronized State getLifecycleState() {
        return state;
    }

    public void addLifecycleListener(final AppLibLifecycleListener listener) {
        listeners.add(listener);
    }

    public void addMessageReceivedCallback(final String service,
            final MessageReceivedCallback callback) {
        callbacks.computeIfAbsent(service,
                s -> new CopyOnWriteArrayList<MessageReceivedCallback>())
                .add(callback);
    }

    public synchronized void start() {
        if (state == State.NEW) {
            state = State.IDLE;
        }
    }

    /**
     * Connects to the middleware when idle. Fires onConnected on success and
     * onConnectFailed on failure, when it stays idle.
     */
    public void connect() {
        String scampiId = null;
        ObjectInputStream in = null;
        synchronized (this) {
            if (state != State.IDLE) {
                return;
            }
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                in = new ObjectInputStream(socket.getInputStream());
                scampiId = (String) in.readObject();
            } catch (final IOException | ClassNotFoundException e) {
                close();
                in = null;
            }
            if (in != null) {
                state = State.CONNECTED;
                for (final String service : subscriptions) {
                    send(new Object[] { "subscribe", service });
                }
                final List<Object[]> queued = new ArrayList<Object[]>(queue);
                queue.clear();
                for (final Object[] frame : queued) {
                    deliver(frame);
                }
            }
        }
        if (in == null) {
            for (final AppLibLifecycleListener listener : listeners) {
                listener.onConnectFailed();
            }
            return;
        }
        for (final AppLibLifecycleListener listener : listeners) {
            listener.onConnected(scampiId);
        }
        final Socket connection = socket;
        final ObjectInputStream input = in;
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(connection, input);
            }
        }, "AppLib reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Stops for good: closes the connection and drops what is queued.
     */
    public void stop() {
        synchronized (this) {
            if (state == State.TERMINATED) {
                return;
            }
            state = State.TERMINATED;
            queue.clear();
            close();
        }
        for (final AppLibLifecycleListener listener : listeners) {
            listener.onStopped();
        }
    }

    public synchronized void publish(final SCAMPIMessage message,
            final String service) throws InterruptedException {
        deliver(new Object[] { "publish", service, message });
    }

    public synchronized void subscribe(final String service)
            throws InterruptedException {
        if (subscriptions.add(service) && state == State.CONNECTED) {
            send(new Object[] { "subscribe", service });
        }
    }

    /**
     * Sends a publication now, or queues it until connected.
     */
    private void deliver(final Object[] frame) {
        if (state != State.CONNECTED || !send(frame)) {
            queue.add(frame);
        }
    }

    private boolean send(final Object[] frame) {
        try {
            out.writeObject(frame);
            out.flush();
            out.reset();
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (final IOException e) {
                // Closing anyway
            }
        }
    }

    /**
     * Hands each forwarded message to the service's callbacks until the
     * connection drops.
     */
    private void read(final Socket connection, final ObjectInputStream in) {
        try {
            while (true) {
                final Object[] frame = (Object[]) in.readObject();
                final String service = (String) frame[0];
                final List<MessageReceivedCallback> receivers = callbacks
                        .get(service);
                if (receivers != null) {
                    for (final MessageReceivedCallback callback : receivers) {
                        callback.messageReceived((SCAMPIMessage) frame[1],
                                service);
                    }
                }
            }
        } catch (final IOException | ClassNotFoundException e) {
            synchronized (this) {
                if (connection != socket || state != State.CONNECTED) {
                    return;
                }
                state = State.IDLE;
                close();
            }
            for (final AppLibLifecycleListener listener : listeners) {
                listener.onDisconnected();
            }
        }
    }
}
