/*
 * Stand-in for the host program's error display: shows errors in message dialogs.
 */
package beldetia.marvin.common.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows error messages over a component.
 */
public class ErrorDisplay {

    private Component parent;

    ErrorDisplay(Component parent) {
        this.parent = parent;
    }

    /**
     * Shows the message; the cause, if any, is printed to the error stream.
     */
    public void error(String message, Throwable cause) {
        if (cause != null) {
            cause.printStackTrace();
        }
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows that an action was denied by the security settings.
     */
    public void firewallError(Throwable ex, Object arg) {
        error("Access denied: " + ex.getMessage(), ex);
    }
}
