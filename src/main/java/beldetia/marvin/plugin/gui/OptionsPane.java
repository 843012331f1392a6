/*
 * Options dialog for one plugin. It shows the parameter panel of a ParameterPanelHandler above OK,
 * Cancel and Restore Defaults buttons, and sends each button to the handler. OK checks and saves
 * the parameters, disables the buttons, and passes the event on to the caller's listener. Cancel
 * or closing the window undoes unsaved edits and hides the dialog, so it can be shown again. All
 * three constructors differ only in the owner and end in initialize.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class OptionsPane extends JDialog
                         implements ActionListener, WindowListener {

    private ParameterPanelHandler panelHandler = null;
    /**
     * Receives the OK event once the parameters are saved; it may be null.
     */
    private ActionListener listener = null;

    private String key = null;
    private String title = null;

    private ActionButton okButton = null;
    private ActionButton cancelButton = null;
    private ActionButton restoreDefaultsButton = null;

    private static String okTooltip = "run the calculation and save the settings";
    private static String cancelTooltip = "cancel and discard changes";
    private static String restoreDefaultsTooltip = "restore default settings";


    static {
        // Runs when the class loads and changes the setting for the whole UIManager, so Enter
        // activates the focused button rather than always OK.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
    }

    public OptionsPane(String key, String title, ParameterPanelHandler panelHandler, ActionListener listener) throws PluginException {
        initialize(key, title, panelHandler, listener);
    }

    public OptionsPane(Dialog owner, String key, String title, ParameterPanelHandler panelHandler, ActionListener listener) throws PluginException {
        super(owner);
        initialize(key, title, panelHandler, listener);
    }

    public OptionsPane(Frame owner, String key, String title, ParameterPanelHandler panelHandler, ActionListener listener) throws PluginException {
        super(owner);
        initialize(key, title, panelHandler, listener);
    }


    private void initialize(String key, String title, ParameterPanelHandler panelHandler, ActionListener listener) throws PluginException {
        this.title = title;
        // The window title is the plugin title followed by " Options".
        this.setTitle(title +" Options");
        this.key = key;
        this.panelHandler = panelHandler;
        this.listener = listener;

        GridBagLayout layout = new GridBagLayout();
        getContentPane().setLayout(layout);

        JPanel panel = createContentPanel();
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.insets.bottom = 5;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints(panel, constraints);
        getContentPane().add(panel);

        addWindowListener(this);

        this.setResizable(false);
        // pack follows setResizable(false), so the fixed size is the packed preferred size.
        pack();
    }


    private JPanel createContentPanel() throws PluginException {
        JPanel panel = new JPanel();

        panel.setLayout( new GridBagLayout() );
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        // options pane area
        constraints.gridy += 1;
        panel.add(this.panelHandler.getComponent(), constraints);

        // button panel for OK, Cancel, and Restore Defaults
        constraints.gridy += 1;
        // The button row takes row 2, keeps its own height and only stretches horizontally.
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(createButtonPanel(), constraints);

        return panel;
    }


    private JPanel createButtonPanel() {
        // The OK command carries the "plugin_" prefix and the key, which actionPerformed uses to
        // tell it apart from the other buttons.
        final MAction okAction = new MAction("plugin_"+ key, MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        final MAction cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
        final MAction restoreDefaultsAction = new MAction("restoreDefaults", MolPanel.GRESOURCES.getString("restoreDefaults"));
        restoreDefaultsAction.addActionListener(this);

        JPanel panel = new JPanel();
        panel.add( okButton = new ActionButton(okAction) );
        panel.add( cancelButton = new ActionButton(cancelAction) );
        panel.add( restoreDefaultsButton = new ActionButton(restoreDefaultsAction) );

        okButton.setToolTipText(okTooltip);
        cancelButton.setToolTipText(cancelTooltip);
        restoreDefaultsButton.setToolTipText(restoreDefaultsTooltip);
        // Whether OK starts enabled is decided by the handler; the Cancel and Restore Defaults
        // buttons start enabled.
        okButton.setEnabled( panelHandler.isOkActionEnabled() );

        // With focus-following enabled above, this is only the default when no other button has
        // focus.
        getRootPane().setDefaultButton(okButton);

        return panel;
    }
    

    public String getKey() {
        return this.key;
    }

    /**
     * Fills the given Properties from the handler's current parameters.
     */
    public void getParameters(Properties pars) {
        this.panelHandler.getParameters(pars);
    }


    public void actionPerformed(ActionEvent e) {
        // Only events whose source is an MAction are handled, which means the three actions
        // created in createButtonPanel.
        if (!(e.getSource() instanceof MAction)) return;

        String cmd = e.getActionCommand();
        if (cmd == null) return;

        if (cmd.startsWith("plugin_")) {
            // plugin invocation
            if (!panelHandler.verifyParameters()) return;
            // The buttons are disabled before the listener runs, and nothing in this class turns
            // them back on; someone must call setActionsEnabled(true) afterwards.
            setActionsEnabled(false);
            panelHandler.saveParameters();
            if (listener != null) {
                listener.actionPerformed(e);
            }
        } else if (cmd.equals("cancel")) {
            // cancel button clicked
            cancelAndClose();
        } else if (cmd.equals("restoreDefaults")) {
            // restore defaults
            panelHandler.restoreDefaultParameters();
        }
    }


    private void cancelAndClose() {
        // Unsaved edits are rolled back first, so the next time the dialog is shown it displays
        // the saved values.
        panelHandler.reloadParameters();
        disposeOwnedWindows();
        // The dialog is hidden, not disposed, so this pane can be shown again with the same state.
        setVisible(false);
    }

    public void setActionsEnabled(boolean enabled) {
        // Disabling also shows a wait cursor, and enabling restores the normal cursor.
        setCursor( Cursor.getPredefinedCursor( (enabled) ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR ) );
        okButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        restoreDefaultsButton.setEnabled(enabled);
    }


    // WindowListener implementation

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        // Closing the window behaves the same as Cancel.
        cancelAndClose();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Disposes every window this dialog owns, so child windows opened from the options are not
     * left behind when it hides.
     */
    private void disposeOwnedWindows() {
        Window[] ownedWindows = getOwnedWindows();
        for (int i = 0; i < ownedWindows.length; i++) {
            ownedWindows[i].dispose();
        }
    }
}
