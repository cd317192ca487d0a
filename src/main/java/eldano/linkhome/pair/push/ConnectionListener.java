package eldano.linkhome.pair.push;

/** Push channel state: 1 connected, 0 disconnected (with the cause, if any). */
public interface ConnectionListener {
    default void onConnectionChanged(int status, String message) {
    }
}
