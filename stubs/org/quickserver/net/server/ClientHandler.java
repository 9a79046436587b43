/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.net.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;

/**
 * One client connection: reads lines (or, in binary mode, the bytes of each read) and hands them to
 * the server's handlers on this connection's thread; sends lines ending in CRLF.
 */
public class ClientHandler {

    private static final int TAMANO_BLOQUE = 4096;

    private final QuickServer server;
    private final Socket socket;
    private final ClientData clientData;
    private final String hostAddress;
    private final OutputStream out;
    private volatile DataMode modoEntrada = DataMode.STRING;
    private volatile Date ultimaComunicacion = new Date();
    private volatile boolean cerrada;

    ClientHandler(QuickServer server, Socket socket, ClientData clientData) throws IOException {
        this.server = server;
        this.socket = socket;
        this.clientData = clientData;
        this.hostAddress = socket.getInetAddress().getHostAddress();
        this.out = socket.getOutputStream();
    }

    /** The connection's life: gotConnected, the reads, then lostConnection unless the server closed it. */
    void servir() {
        try {
            if (server.eventHandler != null) {
                server.eventHandler.gotConnected(this);
            }
            InputStream in = new BufferedInputStream(socket.getInputStream());
            ByteArrayOutputStream linea = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                ultimaComunicacion = new Date();
                if (modoEntrada == DataMode.BINARY) {
                    byte[] bloque = new byte[TAMANO_BLOQUE];
                    bloque[0] = (byte) b;
                    int n = 1 + in.read(bloque, 1, Math.min(in.available(), TAMANO_BLOQUE - 1));
                    entregar(null, Arrays.copyOf(bloque, n));
                } else if (b == '\n') {
                    byte[] bytes = linea.toByteArray();
                    int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                    linea.reset();
                    entregar(new String(bytes, 0, n, Charset.defaultCharset()), null);
                } else {
                    linea.write(b);
                }
            }
        } catch (IOException e) {
            // the peer went away, or the server closed the socket
        }
        if (marcarCerrada()) {
            try {
                if (server.eventHandler != null) {
                    server.eventHandler.lostConnection(this);
                }
            } catch (Exception e) {
                QuickServer.logger.log(Level.WARNING, "Error en lostConnection", e);
            }
        }
    }

    private void entregar(String comando, byte[] datos) {
        try {
            if (comando != null) {
                server.commandHandler.handleCommand(this, comando);
            } else if (server.binaryHandler != null) {
                server.binaryHandler.handleBinary(this, datos);
            }
        } catch (Exception e) {
            QuickServer.logger.log(Level.WARNING, "Error tratando datos de " + this, e);
        }
    }

    /** True for the one caller that closes the connection. */
    private synchronized boolean marcarCerrada() {
        if (cerrada) {
            return false;
        }
        cerrada = true;
        server.connections.remove(this);
        try {
            socket.close();
        } catch (IOException e) {
        }
        return true;
    }

    public Socket getSocket() {
        return socket;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public ClientData getClientData() {
        return clientData;
    }

    public Date getLastCommunicationTime() {
        return ultimaComunicacion;
    }

    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    /**
     * A mode for DataType.OUT is ignored here, whereas QuickServer switches the output mode as
     * well.
     */
    public void setDataMode(DataMode mode, DataType type) throws IOException {
        if (type == DataType.IN) {
            modoEntrada = mode;
        }
    }

    /** Sends one message and its CRLF at once, then flushes. */
    public void sendClientMsg(String msg) throws IOException {
        if (cerrada) {
            throw new SocketException("Connection is no more open");
        }
        byte[] bytes = (msg + "\r\n").getBytes(Charset.defaultCharset());
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /** Closes the connection from the server's side: closingConnection, and no lostConnection. */
    public void closeConnection() {
        if (!marcarCerrada()) {
            return;
        }
        try {
            if (server.eventHandler != null) {
                server.eventHandler.closingConnection(this);
            }
        } catch (Exception e) {
            QuickServer.logger.log(Level.WARNING, "Error en closingConnection", e);
        }
    }

    @Override
    public String toString() {
        return hostAddress + ":" + socket.getPort();
    }
}
