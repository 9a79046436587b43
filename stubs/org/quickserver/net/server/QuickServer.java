/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.net.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quickserver.util.xmlreader.QuickServerConfig;

/**
 * A TCP server that accepts connections on one thread and serves each connection on a thread of its
 * own, handing its lines (or, in binary mode, its bytes) to the configured handlers.
 */
public class QuickServer {

    static final Logger logger = Logger.getLogger("org.quickserver");

    private QuickServerConfig config;
    ClientEventHandler eventHandler;
    ClientCommandHandler commandHandler;
    ClientBinaryHandler binaryHandler;
    private Class<?> clientDataClass;
    private ServerSocket listener;
    final Set<ClientHandler> connections = ConcurrentHashMap.newKeySet();

    public QuickServer() {
    }

    /** Takes the settings and creates the handlers; it does not listen yet. */
    public void initServer(QuickServerConfig config) throws Exception {
        this.config = config;
        Map<String, Object> instancias = new HashMap<>();
        eventHandler = (ClientEventHandler) crear(config.getClientEventHandler(), instancias);
        commandHandler = (ClientCommandHandler) crear(config.getClientCommandHandler(), instancias);
        binaryHandler = (ClientBinaryHandler) crear(config.getClientBinaryHandler(), instancias);
        clientDataClass = config.getClientData() == null ? null : Class.forName(config.getClientData());
    }

    /** One instance for each class named, shared by the roles that name it. */
    private static Object crear(String clase, Map<String, Object> instancias) throws Exception {
        if (clase == null) {
            return null;
        }
        Object o = instancias.get(clase);
        if (o == null) {
            o = Class.forName(clase).getDeclaredConstructor().newInstance();
            instancias.put(clase, o);
        }
        return o;
    }

    public void setLoggingLevel(Level level) {
        logger.setLevel(level);
    }

    /** Binds the port and starts accepting on a thread of its own; it throws when the port cannot be had. */
    public void startServer() throws Exception {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        String addr = config.getBindAddr();
        InetAddress bind = (addr == null || addr.isEmpty() || addr.equals("0.0.0.0")) ? null : InetAddress.getByName(addr);
        ss.bind(new InetSocketAddress(bind, config.getPort()));
        listener = ss;
        Thread t = new Thread(this::aceptar, config.getName() + " - aceptando");
        t.setDaemon(true);
        t.start();
    }

    private void aceptar() {
        ServerSocket ss = listener;
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                if (config.getTimeout() > 0) {
                    s.setSoTimeout(config.getTimeout());
                }
                ClientData data = clientDataClass == null ? null
                        : (ClientData) clientDataClass.getDeclaredConstructor().newInstance();
                ClientHandler h = new ClientHandler(this, s, data);
                connections.add(h);
                // A thread for each connection whatever the ServerMode says, unlike QuickServer in
                // non-blocking mode.
                Thread t = new Thread(h::servir, config.getName() + " - " + h);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    logger.log(Level.WARNING, "Error aceptando una conexión", e);
                }
            } catch (ReflectiveOperationException e) {
                logger.log(Level.SEVERE, "No se pudo crear el ClientData", e);
            }
        }
    }

    /** Stops accepting and closes every open connection from the server's side. */
    public void stopServer() throws Exception {
        if (listener != null) {
            listener.close();
        }
        for (ClientHandler h : connections) {
            h.closeConnection();
        }
    }
}
