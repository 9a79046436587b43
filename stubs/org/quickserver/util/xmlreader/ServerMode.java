/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.util.xmlreader;

/** The server's mode; this stand-in always serves each connection on a thread of its own (blocking). */
public class ServerMode {

    private boolean blocking = true;

    public void setBlocking(boolean blocking) {
        // Never read in this stub.
        this.blocking = blocking;
    }
}
