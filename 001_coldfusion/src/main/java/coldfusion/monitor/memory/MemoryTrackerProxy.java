package coldfusion.monitor.memory;

/** Told when a tracked variable's value may have changed, so the memory monitor can size it again. */
public interface MemoryTrackerProxy {
    /**
     * Called for each replacement, the new value first and the old one second.
     */
    void onReplace(String name, Object newValue, Object oldValue);
}
