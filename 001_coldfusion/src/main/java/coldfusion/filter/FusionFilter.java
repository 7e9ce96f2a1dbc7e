package coldfusion.filter;

/** One step in running a page request; each step runs the next. */
public abstract class FusionFilter {
    /**
     * The step this one hands the context on to after its own work.
     */
    protected FusionFilter next;

    public FusionFilter(FusionFilter next) {
        this.next = next;
    }

    public abstract void invoke(FusionContext context) throws Throwable;
}
