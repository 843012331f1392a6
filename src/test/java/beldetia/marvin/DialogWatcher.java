/*
 * Runs a daemon thread that polls every open window about every 50 ms. For each option pane inside
 * a showing dialog, it records "title: message" once and answers the pane with OK on the event
 * dispatch thread. Tests open it in try-with-resources, and close ends the loop after its current
 * pass. The static await and find helpers are used by tests directly: await polls a condition for
 * up to 20 seconds, and find searches a component tree depth first.
 */
package beldetia.marvin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers every message dialog (JOptionPane) that shows up, remembering its title
 * and message text, and waits for conditions.
 */
public class DialogWatcher extends Thread implements AutoCloseable {

    /**
     * Synchronized because the watcher thread appends while the test thread reads; getMessages
     * copies the list under the same lock.
     */
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keyed by identity on the pane object, so a pane that stays visible across many polling
     * passes is recorded and answered only once.
     */
    private final Map<JOptionPane, Boolean> answered = new IdentityHashMap<JOptionPane, Boolean>();
    private volatile boolean running = true;

    /**
     * A daemon thread does not keep the JVM alive if a test never closes it; starting here means
     * watching begins as soon as the object exists.
     */
    public DialogWatcher() {
        setDaemon(true);
        start();
    }

    public void run() {
        while (running) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    final JOptionPane pane = find(window, JOptionPane.class, null);
                    if (pane != null && !answered.containsKey(pane)) {
                        answered.put(pane, Boolean.TRUE);
                        messages.add(((JDialog)window).getTitle() + ": " + text(pane.getMessage()));
                        // Setting the value on the pane closes the dialog built around it; it runs
                        // through invokeLater so the Swing component is changed only on the event
                        // dispatch thread.
                        SwingUtilities.invokeLater(() -> pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION)));
                    }
                }
            }
            pause(50);
        }
    }

    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    /**
     * Waits until n messages have been answered and returns them.
     */
    public List<String> awaitMessages(int n) {
        // The size is read from the synchronized list; with n of zero this returns at once.
        await(() -> messages.size() >= n);
        return getMessages();
    }

    public void close() {
        running = false;
    }

    public static void await(BooleanSupplier condition) {
        // The deadline is fixed once; the condition is tested before the deadline, so a condition
        // that turns true at the last poll still passes, and a timeout fails the test with an
        // AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            pause(50);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Finds the first component of the type in c's tree; with text, only a button with that text.
     */
    public static <T extends Component> T find(Component c, Class<T> type, String text) {
        // When text is given, only an AbstractButton with exactly that text matches, so a label
        // with the same text is passed over; a parent is tested before its children, and the first
        // match wins.
        if (type.isInstance(c) && (text == null || (c instanceof AbstractButton
                && text.equals(((AbstractButton)c).getText())))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container)c).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Object message) {
        // A message can itself be a component; then the texts of its direct JLabel children are
        // joined with no separator, and any other object goes through String.valueOf, so null
        // becomes "null".
        if (message instanceof Container) {
            StringBuilder sb = new StringBuilder();
            for (Component child : ((Container)message).getComponents()) {
                if (child instanceof JLabel) {
                    sb.append(((JLabel)child).getText());
                }
            }
            return sb.toString();
        }
        return String.valueOf(message);
    }
}
