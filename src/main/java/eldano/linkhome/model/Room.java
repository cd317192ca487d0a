/*
 * A room of a house; houseId names the house it belongs to.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class Room implements Serializable {
    public String _id;
    public String title;
    public String houseId;
}
