package coldfusion.runtime;

import java.util.Date;

/** A date of the page language, to the nanosecond. */
public class OleDateTime extends Date {
    private final int nanos;

    public OleDateTime(long seconds, int nanos) {
        // Milliseconds from the nanos, e.g. 5 s and 1,500,000 ns give 5001 ms.
        super(seconds * 1000 + nanos / 1_000_000);
        this.nanos = nanos;
    }

    /** The fraction of the second, in nanoseconds. */
    public int getNanos() {
        return nanos;
    }
}
