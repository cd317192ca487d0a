/*
 * Keeps one process-wide cached thread pool behind a static singleton; callers pass Runnables to
 * getInstance().execute, and they run on pool threads, never on the caller's thread.
 */
package eldano.sinde.baselibrary.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread on one shared pool.
 */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    /**
     * A cached pool starts a new thread when no idle one is free and reuses idle ones, with no cap
     * on the thread count.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
