/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.net.server;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Told when a connection opens, is lost by the peer, or is closed by the server. */
public interface ClientEventHandler {

    void gotConnected(ClientHandler handler) throws SocketTimeoutException, IOException;

    void lostConnection(ClientHandler handler) throws IOException;

    void closingConnection(ClientHandler handler) throws IOException;
}
