/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.net.server;

/** The direction a data mode applies to. */
public enum DataType {
    IN, OUT
}
