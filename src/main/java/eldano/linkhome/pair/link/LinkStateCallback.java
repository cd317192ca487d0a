package eldano.linkhome.pair.link;

/** Told the link in use once DeviceController.connectServer has started the push channel. */
public interface LinkStateCallback {
    void onLinkResult(LinkInfo linkInfo);
}
