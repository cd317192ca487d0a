package eldano.linkhome.model;

import java.io.Serializable;

/** A kind of device the platform can bind, with ids m1..m11 and m99. */
public class DeviceType implements Serializable {
    public String _id;
    public String title;
}
