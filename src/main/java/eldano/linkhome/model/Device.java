package eldano.linkhome.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A device of the user's account as the platform describes it. A grill (type 16) keeps "unit",
 * "power" and "charging" as Integers in multiProps, and each probe's settings (fNo, fType, fMax,
 * fMin, curr, fName, ...) as a map under the probe's node id.
 */
public class Device implements Serializable {
    public String _id;
    public String deviceId;
    public String title;
    public int type;
    public String typeName;
    public int shortNum;
    public int status;
    public boolean online;
    public int multis;
    public boolean hasTimer;
    public List<DeviceChild> children = new ArrayList<DeviceChild>();
    public Map<String, Object> multiProps;
    public String mac;
    public String firmware;
    public String timezone;
    public String agent;
    public String roomId;
    public String roomTitle;
    public String houseId;
    public String houseTitle;
    public String modelId;
    public String routerMac;

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }
}
