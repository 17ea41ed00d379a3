/*
 * Stand-in for the SCAMPI middleware (the router that runs on the device),
 * which no registry serves. It only routes between the applications
 * connected to it on this machine: it sends each its node id, records its
 * subscriptions and forwards each published message to every application
 * subscribed to that service, the publisher included. It speaks the frames
 * of the stand-in AppLib in fi.tkk.netlab.dtn.scampi.applib.
 */
package fi.tkk.netlab.dtn.scampi.middleware;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on the loopback address until closed. Usage: {@code Middleware [port]},
 * the port defaulting to 7744.
 */
public final class Middleware {
    private final String nodeId = UUID.randomUUID().toString();
    private final ServerSocket server;
    /** The subscribed services of each connected application. */
    private final Map<ObjectOutputStream, Set<String>> clients = new ConcurrentHashMap<ObjectOutputStream, Set<String>>();

    public Middleware(final int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 7744;
        final Middleware middleware = new Middleware(port);
        middleware.start();
        System.out.println("Middleware stand-in " + middleware.nodeId
                + " listening on " + middleware.server.getLocalSocketAddress());
    }

    /**
     * Accepts applications in a thread of its own.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (final IOException e) {
                    // Closed
                }
            }
        }).start();
    }

    /**
     * Stops accepting and drops every connected application.
     */
    public void close() throws IOException {
        server.close();
        for (final ObjectOutputStream out : clients.keySet()) {
            out.close();
        }
    }

    private void serve(final Socket socket) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(socket.getOutputStream());
            final Set<String> services = ConcurrentHashMap.newKeySet();
            synchronized (out) {
                out.writeObject(nodeId);
                out.flush();
            }
            clients.put(out, services);
            final ObjectInputStream in = new ObjectInputStream(
                    socket.getInputStream());
            while (true) {
                final Object[] frame = (Object[]) in.readObject();
                if ("subscribe".equals(frame[0])) {
                    services.add((String) frame[1]);
                } else if ("publish".equals(frame[0])) {
                    forward((String) frame[1], frame[2]);
                }
            }
        } catch (final IOException | ClassNotFoundException e) {
            // The application went away
        } finally {
            if (out != null) {
                clients.remove(out);
            }
            try {
                socket.close();
            } catch (final IOException e) {
                // Closing anyway
            }
        }
    }

    private void forward(final String service, final Object message) {
        for (final Map.Entry<ObjectOutputStream, Set<String>> client : clients
                .entrySet()) {
            if (client.getValue().contains(service)) {
                final ObjectOutputStream out = client.getKey();
                try {
                    synchronized (out) {
                        out.writeObject(new Object[] { service, message });
                        out.flush();
                        out.reset();
                    }
                } catch (final IOException e) {
                    // Its own thread drops it
                }
            }
        }
    }
}
