package eldano.linkhome.model;

import java.io.Serializable;

/** One channel (or probe) of a device. */
public class DeviceChild implements Serializable {
    public String nodeId;
    public String title;
    public int status;
}
