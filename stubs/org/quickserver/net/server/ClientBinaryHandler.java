/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.net.server;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Takes the bytes of each read while a connection's input is in binary mode. */
public interface ClientBinaryHandler {

    void handleBinary(ClientHandler handler, byte[] command) throws SocketTimeoutException, IOException;
}
