/* Stand-in for the QuickServer TCP library, which no registry here serves: written from its callers in this project. */
package org.quickserver.util.xmlreader;

/** The server's settings: port, address, and the handler and data classes named as strings. */
public class QuickServerConfig {

    /**
     * Kept but never read by the server in this stub.
     */
    private ServerMode serverMode = new ServerMode();
    private int port;
    private String bindAddr;
    private String name = "QuickServer";
    private int timeout = -1;
    private String clientEventHandler;
    private String clientCommandHandler;
    private String clientBinaryHandler;
    private String clientData;

    public void setServerMode(ServerMode serverMode) { this.serverMode = serverMode; }
    public void setPort(int port) { this.port = port; }
    public int getPort() { return port; }
    public void setBindAddr(String bindAddr) { this.bindAddr = bindAddr; }
    public String getBindAddr() { return bindAddr; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public int getTimeout() { return timeout; }
    public void setClientEventHandler(String clase) { clientEventHandler = clase; }
    public String getClientEventHandler() { return clientEventHandler; }
    public void setClientCommandHandler(String clase) { clientCommandHandler = clase; }
    public String getClientCommandHandler() { return clientCommandHandler; }
    public void setClientBinaryHandler(String clase) { clientBinaryHandler = clase; }
    public String getClientBinaryHandler() { return clientBinaryHandler; }
    public void setClientData(String clase) { clientData = clase; }
    public String getClientData() { return clientData; }
}
