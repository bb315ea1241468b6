package refs;

/** A mutable box shared between the queue thread and the SMS_SENT receiver. */
public final class RunnableHolder {
    public volatile Object value;
}
