/*
 * Lazily creates one DefaultExecutorFactory and caches it in a static field. The synchronized
 * getter makes concurrent first calls share that single instance.
 */
package app.scheduler;

import java.util.concurrent.ScheduledExecutorService;

@Deprecated
public class SchedulerProvider {
    private static ExecutorFactory factory;

    public interface ExecutorFactory {
        @Deprecated ScheduledExecutorService getFactory();
    }

    @Deprecated
    public static synchronized ExecutorFactory getFactory() {
        if (factory == null) factory = new DefaultExecutorFactory();
        return factory;
    }
}
