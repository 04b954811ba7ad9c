package events;

/**
 * Receiver of events of type T, registered with an EventBus.
 */
public interface Subscriber<T> {
}
