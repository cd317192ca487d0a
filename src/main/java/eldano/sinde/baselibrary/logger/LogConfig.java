package eldano.sinde.baselibrary.logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Settings of the app's log, one value per Config key.
 */
public class LogConfig {

    public enum Config {
        /**
         * Text that starts the log file's name, e.g. the signed-in user's account.
         */
        logFileName_head
    }

    private final Map<Config, Object> values = new EnumMap<>(Config.class);

    public synchronized void put(Config key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(Config key) {
        return values.get(key);
    }
}
