package eldano.linkhome.pair.network;

/** The push (MQTT over TLS) server the platform hands out at init. */
public class ConfigureNetModel {
    public String notifyServer;
    public int notifyPort;
}
