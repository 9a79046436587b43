/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.net.server;

/** The per-connection data object: one is created for each connection, from the class named in the config. */
public interface ClientData {
}
