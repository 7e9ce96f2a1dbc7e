/*
 * Records one request's throwables in call order; getExceptions returns the live list, not a copy.
 */
package coldfusion.server;

import java.util.ArrayList;
import java.util.List;

/** What debugging records of one request. */
public class Debugger {
    private final List<Throwable> exceptions = new ArrayList<>();

    public void exception(Throwable t) {
        exceptions.add(t);
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }
}
