/*
 * Stand-in for the host program's molecule panel: a plain panel that holds one molecule and shows
 * it as SMILES. As the OK listener of the plugins' options dialogs it runs the chosen plugin
 * through the plugin manager it is given.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds and shows one molecule.
 */
public class MolPanel extends JPanel implements ActionListener {

    /**
     * Texts of the host's common buttons.
     */
    public static final ResourceBundle GRESOURCES = new ListResourceBundle() {
        protected Object[][] getContents() {
            return new Object[][] {
                {"ok", "OK"},
                {"cancel", "Cancel"},
                {"restoreDefaults", "Restore Defaults"}
            };
        }
    };

    private Molecule molecule = null;
    private JTextArea text = new JTextArea(3, 40);
    private CallbackIface pluginManager = null;
    private ErrorDisplay errorDisplay = new ErrorDisplay(this);
    private File saveImageFile = null;

    public MolPanel() {
        super(new BorderLayout());
        text.setEditable(false);
        text.setLineWrap(true);
        add(text, BorderLayout.CENTER);
    }

    public void setMol(Molecule mol) {
        molecule = mol;
        text.setText(mol == null ? "" : mol.toFormat("smiles"));
    }

    public Molecule getMol() {
        return molecule;
    }

    /**
     * Sets the manager that runs the plugins when an options dialog's OK is pressed.
     */
    public void setPluginManager(CallbackIface pluginManager) {
        this.pluginManager = pluginManager;
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    public int getDebug() {
        return 0;
    }

    /**
     * Asks for the PNG file to save an image in.
     * @param formats the image formats to offer; this stand-in offers PNG only
     * @return true if a file was chosen
     */
    public boolean showSaveImageFileChooser(int formats) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("PNG images", "png"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        saveImageFile = chooser.getSelectedFile();
        return true;
    }

    public SaveImageTool getSaveImageTool() {
        return new SaveImageTool(saveImageFile);
    }

    /**
     * Runs the plugin named by an options dialog's "plugin_&lt;key&gt;" command on the molecule.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd != null && cmd.startsWith("plugin_") && pluginManager != null) {
            pluginManager.callback("runPlugin", new Object[] {cmd.substring("plugin_".length()), molecule, new Integer(0)});
        }
    }
}
