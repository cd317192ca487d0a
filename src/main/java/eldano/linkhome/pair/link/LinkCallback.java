package eldano.linkhome.pair.link;

/** The answer of DeviceController.init, delivered on the main thread. */
public interface LinkCallback {
    default void onInitSuccess(LinkInfo linkInfo) {
    }

    default void onInitFailed(int code, String message) {
    }
}
