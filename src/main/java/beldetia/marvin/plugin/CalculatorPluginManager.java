package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Implements the basics of managing calculator {@link beldetia.marvin.plugin.CalculatorPlugin plugin}
 * framework, such as acquiring, setting parameters, running and displaying results.
 * An instance of this class is mainly used by the
 * {@link beldetia.marvin.common.swing.MolPanel MolPanel} class to interact with the
 * calculator plugin framework.
 */
public class CalculatorPluginManager implements CallbackIface {
    private final static String lineSeparator = System.getProperty("line.separator");

    /**
     * The panel which contains this plugin
     */
    private MolPanel molPanel = null;

    /**
     * The factory object which controls the plugins discoverable by this panel
     */
    private PluginFactory pluginFactory = null;

    /**
     * The parameters set for the next instance of this plugin
     */
    private Properties parameters = new Properties();

    /**
     * Sole constructor
     */
    public CalculatorPluginManager(PluginFactory pluginFactory, MolPanel molPanel) {
        this.pluginFactory = pluginFactory;

        this.molPanel = molPanel;
        pluginFactory.setOKActionListener(molPanel);
        pluginFactory.setParentComponent(molPanel);
    }


    /**
     * Convenience method to show an error dialog within the call back methods
     *
     * @param message The message to show
     * @param th      The Throwable that caused the error, or null if no Throwable was involved
     */
    private void showError(String message, Throwable th) {
        molPanel.getErrorDisplay().error(message, th);
    }

    /**
     * The callback allowing another class to communicate with the manager independently
     * of the classes involved in the calculator plugin architecture.
     *
     * @param feature the functionality to run
     * @param param   the parameter which the calling class passes
     * @return the value that is the result of the process
     */
    @Override
    public Object callback(String feature, Object param) {
        if (feature.equals("runPlugin")) {
            final Object[] runArgs = (Object[])param;
            final String plName = (String)runArgs[0];
            runPluginOnMolecule(pluginFactory.getPluginIndex(plName), (Molecule)runArgs[1], ((Integer)runArgs[2]).intValue(), runArgs.length > 3 ? (String)runArgs[3] : "");
        }
        return null;
    } // callback(String, Object)

    /**
     * Runs the calculator plugin with the given index and
     * displays the results.
     */
    private void runPluginOnMolecule(final int plId, final Molecule mol, final int cellIndex, final String licenseEnvironment) {
        CalculatorPluginDisplay plDisp = null;
        OptionsPane pane = null;
        try {
            pane = pluginFactory.getOptionsPane(plId);
            if (pane != null && (!pane.isVisible() || !pane.isFocused())) {
                showOptionsPane(pane);
                return;
            }
        } catch (final PluginException pe) {
            showError("Cannot get OptionsPane: " + pluginFactory.getKey(plId), pe.getException());
        }

        try {
            if (pane != null)
                showOptionsPane(pane);
            if (mol != null) {
                plDisp = pluginFactory.getDisplay(plId);
                final CalculatorPlugin plug = plDisp.getPlugin();
                plug.setLicenseEnvironment(licenseEnvironment);
                plDisp.setCellIndex(cellIndex);
                if (pane != null) {
                    pane.getParameters(parameters);
                    pane.setActionsEnabled(false);
                }
                runAndDisplay(parameters, plug, plDisp, mol);
            }
        } catch (final LicenseException le) {
            showError(le.getMessage(), le);
            return;
        } catch (final RuntimeException re) {
            String reMess = re.getMessage() != null ? lineSeparator + re.getMessage() : "";
            showError("Cannot run plugin: " + pluginFactory.getMenu(plId) + reMess, re);
            return;
        } catch (final PluginException pe) {
            showError("Cannot run plugin: " + pluginFactory.getMenu(plId) + lineSeparator + pe.getMessage(), pe.getException());
            return;
        } finally {
            if (plDisp != null)
                plDisp.clear();
            if (pane != null)
                pane.setActionsEnabled(true);
        }
    }

    /**
     * Shows the options dialog for a plugin in the event dispatching thread.
     */
    private void showOptionsPane(final OptionsPane pane) {
        if (SwingUtilities.isEventDispatchThread()) {
            displayOptionsPane(pane);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    displayOptionsPane(pane);
                }
            });
        }
    }

    /**
     * Displays an <code>OptionsPane</code>.
     */
    private void displayOptionsPane(final OptionsPane pane) {
        if (!pane.isShowing()) {
            SwingUtilities.updateComponentTreeUI(pane);
            pane.pack();
        }
        pane.setVisible(true);
        pane.toFront();
    }

    private void runAndDisplay(Properties parameters, final CalculatorPlugin plug, final CalculatorPluginDisplay plDisp, final Molecule mol) throws PluginException {
        if (parameters != null) {
            plug.setParameters(parameters);
            plDisp.setParameters(parameters);
        }
        plug.setProgressMonitor(plDisp.getProgressMonitor(plDisp.getParentComponent()));
        boolean success = false;
        if (!plug.handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            if (mol.isReaction())
                plDisp.setReactionArrow(RxnMolecule.getReaction(mol).getReactionArrow());
            final Molecule[] frags = mol.convertToFrags();
            for (int fragi = 0; fragi < frags.length; fragi++) {
                runOnMolecule(plug, plDisp, frags[fragi]);
                if (!plDisp.isMultipleDisplay())
                    success |= showResults(plDisp, plug.isOK(), fragi);
            }
            if (plDisp.isMultipleDisplay())
                success = showResults(plDisp, true, 0);
        } else {
            runOnMolecule(plug, plDisp, mol);
            success = showResults(plDisp, plug.isOK(), 0);
        }

        if (!success)
            showMessages(plDisp);

    }

    private void runOnMolecule(final CalculatorPlugin plug, final CalculatorPluginDisplay plDisp, final Molecule mol) throws PluginException {
        plug.checkMolecule(mol);
        plug.setMolecule(mol, true, false);
        if (plug.run())
            plDisp.store();

        if (LicenseHandler.getInstance().isDemoModePluginOnly(plug.getProductName())) {
            JPanel evalPanel = LicenseManagerGUI.getLicenseEvaluationPanel(plug.getProductName());
            JOptionPane.showMessageDialog(molPanel, evalPanel, "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    private void showMessages(CalculatorPluginDisplay plDisp) throws PluginException {
        showDialog(plDisp.getParameterPanel().getComponent(), plDisp.getRemark(), plDisp.getErrorComponent(), plDisp.getTitle(), 0);
    }

    private boolean showResults(final CalculatorPluginDisplay plDisp, final boolean plOk, final int fragi) throws PluginException {
        Component resComp = null;
        if (plOk) {
            resComp = plDisp.getResultComponent();
            showDialog(plDisp.getParameterPanel().getComponent(), plDisp.getRemark(), resComp, plDisp.getTitle(), fragi);
            plDisp.clear();
        } else {
            plDisp.pop();
        }
        return resComp != null;
    }

    /**
     * Creates a dialog with the specified title, displays it and brings it in top
     * of the list of windows. The content of the dialog depends on the parameter <code>content</code>.
     *
     * @param parent the parent of the displayed dialog
     * @param remark the comment about the result, shown in a warning message dialog if not null
     * @param content the content of the dialog
     * @param title the title of the dialog
     * @param fragi if there are multiple content component this parameter specifies which one
     *              is being processed in order to place them in a different position
     *
     * @throws PluginException if error occurred in the plugin
     */
    private void showDialog(Component parent,
                            String remark,
                            Component content,
                            String title,
                            int fragi) throws PluginException {
        if (remark != null) {
            JOptionPane.showMessageDialog(parent, remark, "Warning", JOptionPane.WARNING_MESSAGE);
        }
        if (content == null) {
            return;
        } else if (content instanceof JOptionPane) {
            final JOptionPane optionPane = (JOptionPane)content;
            final JDialog errDialog = optionPane.createDialog(parent, title);
            errDialog.setVisible(true);
            errDialog.toFront();
        } else if (content instanceof JDialog || content instanceof JFrame) {
            if (fragi > 0) {
                final Point loc = content.getLocation();
                content.setLocation(loc.x + fragi * 30, loc.y + fragi * 30);
            }
            content.setVisible(true);

        } else {
            try {
                final JDialog dialog;
                final Dialog parentDialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parent);
                if (parentDialog != null) {
                    dialog = new JDialog(parentDialog);
                } else {
                    final Frame parentFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
                    if (parentFrame != null) {
                        dialog = new JDialog(parentFrame);
                    } else {
                        dialog = new JDialog();
                    }
                }
                dialog.setTitle(title);
                dialog.getContentPane().add(content);
                dialog.pack();
                dialog.setLocationRelativeTo(parent);

                if (fragi > 0) {
                    final Point loc = dialog.getLocation();
                    dialog.setLocation(loc.x + fragi * 30, loc.y + fragi * 30);
                }
                dialog.setVisible(true);
                dialog.toFront();
            } catch (Exception ex) {
                // failures while showing the result dialog are ignored
            }
        }

    }
} // class CalculatorPluginManager
