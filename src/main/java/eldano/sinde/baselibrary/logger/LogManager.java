/*
 * Keeps one LogConfig, created when the class loads, which every caller reads and fills through
 * getInstance().getConfig().
 */
package eldano.sinde.baselibrary.logger;

/**
 * Holds the app-wide LogConfig.
 */
public class LogManager {
    private static final LogManager INSTANCE = new LogManager();
    private final LogConfig config = new LogConfig();

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public LogConfig getConfig() {
        return config;
    }
}
