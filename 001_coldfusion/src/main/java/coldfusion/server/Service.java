package coldfusion.server;

/** A part of the runtime that can be stopped and started again, re-reading its settings. */
public interface Service {
    /**
     * Throws when the settings cannot be read; calling stop and then start reads them again.
     */
    void start() throws ServiceException;

    void stop();
}
