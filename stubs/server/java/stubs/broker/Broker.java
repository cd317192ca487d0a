// Stand-in for the platform's push server: a real MQTT broker (embedded Moquette) on this machine,
// TLS on 127.0.0.1:18883 and plain TCP on 127.0.0.1:11883, keys from <stubs.dir>/tls/server.jks.
// Moquette 0.15: 0.16 and 0.17 answer a CONNECT from a session thread and count the client as
// connected only when a listener added after the CONNACK's write has run; when that write is done
// first, the listener waits behind the client's next packet, and a SUBSCRIBE read before it is
// refused ("SUBSCRIBE received on already closed connection") and the connection dropped. 0.15
// answers on the connection's own thread, so the client is connected before its next packet is read.
package stubs.broker;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.util.Properties;

public final class Broker {

    public static final int SSL_PORT = 18883;
    public static final int TCP_PORT = 11883;

    private static Server server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        String tlsDir = System.getProperty("stubs.dir", "stubs") + "/tls";
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(TCP_PORT));
        p.setProperty("ssl_port", String.valueOf(SSL_PORT));
        p.setProperty("jks_path", tlsDir + "/server.jks");
        p.setProperty("key_store_type", "jks");
        p.setProperty("key_store_password", "changeit");
        p.setProperty("key_manager_password", "changeit");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("websocket_port", "disabled");
        Server s = new Server();
        s.startServer(new MemoryConfig(p));
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
    }
}
