package eldano.sinde.baselibrary.utility;

/**
 * Receives the positions LocationHelper reads.
 */
public interface LocationListener {
    /**
     * address is null when no address is known for the position.
     */
    void onLocationChanged(double latitude, double longitude, String address);
}
