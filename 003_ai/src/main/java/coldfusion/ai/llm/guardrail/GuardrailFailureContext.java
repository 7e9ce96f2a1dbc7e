package coldfusion.ai.llm.guardrail;

/** Which component guardrail blocked the current thread's request, and in which direction. */
public final class GuardrailFailureContext {
    /**
     * Per thread, so concurrent requests never see each other's block; the array is {cfcPath,
     * direction}.
     */
    private static final ThreadLocal<String[]> failure = new ThreadLocal<>();

    private GuardrailFailureContext() {
    }

    public static void clear() {
        // remove drops the entry, so get returns null afterwards.
        failure.remove();
    }

    /** direction is "input" or "output". */
    public static void record(String cfcPath, String direction) {
        failure.set(new String[] { cfcPath, direction });
    }

    /** The component path and direction of the block, or null when nothing blocked. */
    public static String[] get() {
        return failure.get();
    }
}
