package eldano.linkhome.pair.push;

/**
 * Device pushes. A JSON topic gives the device id and shortNum -1; a binary topic gives a null id
 * and the device's short number.
 */
public interface DeviceCallback {
    default void onDeviceOnline(String id, int shortNum, int online) {
    }

    default void onDeviceStatus(String id, int shortNum, int status, int nodeId, int nodeStatus) {
    }

    default void onDevicesChanged() {
    }
}
