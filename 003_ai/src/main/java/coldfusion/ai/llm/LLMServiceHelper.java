package coldfusion.ai.llm;

/** Owner of the messages of the language model services (messages.properties of this package). */
public final class LLMServiceHelper {
    /**
     * Private, so the class is never instantiated, only named.
     */
    private LLMServiceHelper() {
    }
}
