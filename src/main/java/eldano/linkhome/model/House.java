package eldano.linkhome.model;

import java.io.Serializable;

/** A house of the user's account; rooms belong to one. */
public class House implements Serializable {
    public String _id;
    public String title;
}
