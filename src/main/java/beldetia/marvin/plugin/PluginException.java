package beldetia.marvin.plugin;

/**
 * Signals an error in a calculator plugin. It may wrap the exception that caused it.
 */
public class PluginException extends Exception {

    private Throwable exception = null;

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable exception) {
        super(exception.getMessage(), exception);
        this.exception = exception;
    }

    /**
     * Returns the wrapped exception, or null if there is none.
     */
    public Throwable getException() {
        return exception;
    }
}
