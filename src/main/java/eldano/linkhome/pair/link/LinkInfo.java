package eldano.linkhome.pair.link;

import java.io.Serializable;

/** Where the platform's api answers: https://host:port/api/<api>/... */
public class LinkInfo implements Serializable {
    public String api;
    public String host;
    public int port;
}
