package coldfusion.cloud;

/** The cloud services the runtime's clients reach, as monitoring names them. */
public enum CloudServiceName {
    /**
     * The only two services named; code that switches on these names covers both.
     */
    FIRESTORE, STORAGE
}
