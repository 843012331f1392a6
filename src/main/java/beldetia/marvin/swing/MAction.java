package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;

/**
 * An action with a command name and a label. Its listeners receive events whose source is the
 * action and whose action command is the action's command.
 */
public class MAction extends AbstractAction {

    private String command = null;
    private ArrayList listeners = new ArrayList();

    public MAction(String command, String label) {
        super(label);
        this.command = command;
        putValue(ACTION_COMMAND_KEY, command);
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void actionPerformed(ActionEvent e) {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command, e.getWhen(), e.getModifiers());
        for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext(); ) {
            ((ActionListener)it.next()).actionPerformed(event);
        }
    }
}
