/*
 * Callbacks for each stage of pairing, from warnings and errors through progress, status, ranges,
 * flags and state changes. Every method except onUpgradeResult must be implemented, and
 * onUpgradeResult is ignored unless overridden.
 */
package eldano.linkhome.pair.push;

/** Pairing progress of a device, and the result of a firmware upgrade ("/device/upgrade/result"). */
public interface PairProgressListener {
    void onPairWarning(int code, String message);

    void onPairError(int code, String message);

    void onProgressUpdate(String connectId, int current, int serial);

    void onDeviceId(String deviceId);

    void onPairStatus(String device, int loadNumber, int userNumber, int isPair, int serial);

    void onPairFailure(int code, String message);

    void onPairRange(String device, int start, int end, int count, int[] values);

    void onPairFlag(String device, boolean flag);

    void onPairStateChange(String device, int state, int serial);

    void onPairNotice(int code, String message);

    default void onUpgradeResult(String id, boolean upgraded) {
    }
}
