/*
 * Interface for subscribing handlers to events by class, optionally delivered through a given
 * Executor.
 */
package events;

import java.util.concurrent.Executor;

public interface EventBus {

    <T> void register(Class<T> eventType, Subscriber<? super T> subscriber);
    <T> void registerOnExecutor(Class<T> eventType, Executor executor, Subscriber<? super T> subscriber);
}
