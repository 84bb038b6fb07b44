/*
 * Default ExecutorFactory: each getFactory call runs Initializer.initialize and then builds a
 * fresh scheduled pool with one core thread. The pool is wrapped so that callers cannot
 * reconfigure it.
 */
package app.scheduler;

import init.Initializer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class DefaultExecutorFactory implements SchedulerProvider.ExecutorFactory {
    @Override public final ScheduledExecutorService getFactory() {
        Initializer.initialize();
        ScheduledExecutorService executor
                = Executors.unconfigurableScheduledExecutorService(
                Executors.newScheduledThreadPool(1));
        return executor;
    }
}
