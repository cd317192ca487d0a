package eldano.linkhome.pair.push;

/** Told the raw payload of "/device/hasbind". */
public interface BindListener {
    void onBindResult(String data);
}
