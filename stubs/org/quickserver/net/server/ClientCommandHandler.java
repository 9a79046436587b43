/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.net.server;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Takes each text line a client sends, without its line end. */
public interface ClientCommandHandler {

    void handleCommand(ClientHandler handler, String command) throws SocketTimeoutException, IOException;
}
