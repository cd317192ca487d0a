package eldano.linkhome.pair.push;

/** Device events of topic "2" and "/device/color/set" (type 9 temperatures, 10 alarms, ...). */
public interface DeviceEventListener {
    default void onDeviceEvent(String id, int shortNum, int count, int type, int[] data) {
    }

    default void onDeviceEvent(String id, int shortNum, int count, int type, int value) {
    }
}
