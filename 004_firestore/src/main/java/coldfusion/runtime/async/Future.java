package coldfusion.runtime.async;

import java.util.concurrent.ExecutionException;
import java.util.function.Function;

/** A result a page gets later: a pending Java result, turned into the page's value when it is read. */
public class Future<T, R> {
    private final java.util.concurrent.Future<T> pending;
    private final Function<T, R> converter;

    @SuppressWarnings("unchecked")
    public Future(java.util.concurrent.Future<T> pending) {
        // Without a converter the value is handed on unchanged, by an unchecked cast.
        this(pending, value -> (R) value);
    }

    public Future(java.util.concurrent.Future<T> pending, Function<T, R> converter) {
        this.pending = pending;
        this.converter = converter;
    }

    /** Waits for the result; the failure's own exception when it failed. */
    public R get() throws Throwable {
        try {
            // The converter runs on every get, not once.
            return converter.apply(pending.get());
        } catch (ExecutionException e) {
            // The cause is thrown unwrapped, so pages see the original failure, not an
            // ExecutionException.
            throw e.getCause();
        }
    }

    public boolean isDone() {
        return pending.isDone();
    }
}
