package beldetia.marvin.util;

/**
 * Lets modules talk to each other by named messages without depending on each other's classes.
 */
public interface CallbackIface {

    /**
     * Handles the named message.
     * @param name the message
     * @param param its argument
     * @return the answer, or null
     */
    Object callback(String name, Object param);
}
