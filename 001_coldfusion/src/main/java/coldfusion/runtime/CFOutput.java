package coldfusion.runtime;

/** Page output that can be switched on and off. */
public interface CFOutput {
    void cfoutput(boolean on);
}
