/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.net.server;

/** How a connection's input is delivered: as text lines or as raw bytes. */
public enum DataMode {
    /**
     * Only two modes here; QuickServer also has OBJECT and BYTE.
     */
    STRING, BINARY
}
