package eldano.linkhome.api;

/**
 * One answer of the platform, {"success","code","message","data"}, with data parsed into the model
 * class the call names. Code -1 means the platform could not be reached.
 */
public class ApiResult<T> {
    public boolean success;
    public int code;
    public String message;
    public T data;
    /** The api path or url the answer belongs to. */
    public String api;

    public ApiResult() {
    }

    public ApiResult(String api) {
        this.api = api;
    }
}
