package refs;

/** A mutable box shared between the queue thread and the SMS_SENT receiver. */
public final class ObjectRef<T> {
    public volatile T value;
}
