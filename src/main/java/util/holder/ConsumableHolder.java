/*
 * Hands its value out once: take returns it and marks it consumed, later takes return null, and
 * peek always returns it.
 */
package util.holder;

/**
 * 可消费持有者
 */
public class ConsumableHolder<T> {
    private final T item;
    private boolean _consumed = false;
    public ConsumableHolder(T item) {
        this.item = item;
    }

    public T take() {
        if (_consumed) {
            return null;
        }
        _consumed = true;
        return item;
    }

    public T peek() {
        return item;
    }

    /**
     * Passing false makes the next take return the value again.
     */
    public void setConsumed(boolean _consumed) {
        this._consumed = _consumed;
    }

    /** The item if it was not taken yet (same as take()). */
    public T consume() {
        return take();
    }

    /**
     * Another alias that behaves exactly like take.
     */
    public T getContentIfNotHandled() {
        return take();
    }
}
