/*
 * Tests the plugin manager and plugin displays in a live Swing setting. createFactory builds a
 * PluginFactory and a manager around a MolPanel and shows the panel in a frame. runPlugin posts
 * the manager's "runPlugin" callback to the event thread. The tests then press OK in the options
 * pane, while a DialogWatcher records and answers the message dialogs that appear. Results are
 * checked as text gathered from dialogs and view panels. The display tests call setPlugin,
 * setParameters, store and getResultComponent directly, with no manager.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.DialogWatcher;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.example.ChargePlugin;
import beldetia.marvin.example.PluginExample;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.FindCodeBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

public class CalculatorPluginManagerTest {

    /**
     * Set by createFactory; frame holds the host panel, and runPlugin calls manager.
     */
    private JFrame frame = null;
    private CalculatorPluginManager manager = null;

    /**
     * Disposes every window after each test, so a dialog left over from one test cannot be matched
     * by findDialog or the DialogWatcher in the next.
     */
    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /**
     * Collects the text of every text component and label in the tree depth first, one per line,
     * which lets assertions match runs such as "C1: 0.00\nC2: 0.00".
     */
    private static String texts(Component c) {
        StringBuilder sb = new StringBuilder();
        if (c instanceof JTextComponent) {
            sb.append(((JTextComponent)c).getText()).append('\n');
        } else if (c instanceof JLabel) {
            sb.append(((JLabel)c).getText()).append('\n');
        }
        if (c instanceof Container) {
            for (Component child : ((Container)c).getComponents()) {
                sb.append(texts(child));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first showing dialog with exactly this title, or null, so callers poll with
     * await until it appears.
     */
    private static JDialog findDialog(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog)window).getTitle())) {
                return (JDialog)window;
            }
        }
        return null;
    }

    /**
     * The manager and the panel are linked both ways, and the frame is built and shown on the
     * event dispatch thread before the factory is returned.
     */
    private PluginFactory createFactory(Properties plugins, MolPanel panel) throws Exception {
        PluginFactory factory = new PluginFactory(plugins);
        manager = new CalculatorPluginManager(factory, panel);
        panel.setPluginManager(manager);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame("host");
            frame.getContentPane().add(panel);
            frame.pack();
            frame.setVisible(true);
        });
        return factory;
    }

    private void runPlugin(MolPanel panel, String key) {
        // The callback gets the plugin key, the panel's current molecule and 0. It is posted with
        // invokeLater, so the test thread does not wait for it to finish and can answer any
        // dialogs it opens.
        SwingUtilities.invokeLater(() -> manager.callback("runPlugin", new Object[] {key, panel.getMol(), Integer.valueOf(0)}));
    }

    /**
     * Presses OK in the options dialog as a user would, with the dialog in front.
     */
    private static void clickOk(OptionsPane pane) throws Exception {
        // Focus arrives asynchronously, so the bring-to-front and focus request is posted again on
        // each poll until the pane reports itself focused; only then is the default button
        // clicked.
        DialogWatcher.await(() -> {
            SwingUtilities.invokeLater(() -> {
                pane.toFront();
                pane.getRootPane().getDefaultButton().requestFocus();
            });
            return pane.isFocused();
        });
        SwingUtilities.invokeLater(() -> pane.getRootPane().getDefaultButton().doClick());
    }

    @Test
    public void optionsDialogRunsPluginAndShowsResults() throws Exception {
        MolPanel panel = new MolPanel();
        // Two fragments: acetate, with a total charge of -1, and methylammonium, with +1.
        panel.setMol(MolImporter.importMol("CC(=O)[O-].C[NH3+]"));
        PluginFactory factory = createFactory(PluginExample.getPluginList(), panel);
        try (DialogWatcher watcher = new DialogWatcher()) {
            runPlugin(panel, "charge");
            OptionsPane pane = factory.getOptionsPane(0);
            DialogWatcher.await(pane::isShowing);
            clickOk(pane);
            // Two answered messages are awaited, but only the first is checked: it must report the
            // missing licence, and the calculation still goes on to show its result.
            List<String> notices = watcher.awaitMessages(2);
            assertTrue(notices.get(0), notices.get(0).startsWith("Error: No licence was found for Charge Plugin"));
            DialogWatcher.await(() -> findDialog("Formal Charge") != null);
            String shown = texts(findDialog("Formal Charge"));
            // Atoms are labelled with their symbol and one-based index, with values shown to two
            // decimals, e.g. O4: -1.00 for the charged oxygen.
            assertTrue(shown, shown.contains("CC(=O)[O-]\nC1: 0.00\nC2: 0.00\nO3: 0.00\nO4: -1.00"));
            assertTrue(shown, shown.contains("Total charge = -1.00"));
            assertTrue(shown, shown.contains("Total charge = 1.00"));

            // after the result is closed, OK runs the plugin on the panel's new molecule
            JDialog result = findDialog("Formal Charge");
            // The result dialog is closed first, so that later checks cannot find it; the options
            // pane itself stays open and can be used again.
            SwingUtilities.invokeAndWait(result::dispose);
            panel.setMol(MolImporter.importMol("CC*"));
            // The second OK uses the panel's current molecule, CC*, which the plugin rejects for
            // its pseudo atom; this error is the third message in all, with its two parts joined
            // by the platform line separator.
            clickOk(pane);
            List<String> messages = watcher.awaitMessages(3);
            assertEquals("Error: Cannot run plugin: Formal Charge" + System.getProperty("line.separator")
                    + "Calculation result is not defined for molecules with pseudo atoms.", messages.get(2));
        }
    }

    @Test
    public void factoryLoadsJarPluginsAndReportsUnknownKeys() throws Exception {
        // The plugins directory is a sibling of the code base directory; the jar written there
        // holds only a manifest that names ChargePlugin under the plugin class key.
        File pluginDir = new File(new File(FindCodeBase.getCodeBaseDir()).getParentFile(), "plugins");
        pluginDir.mkdirs();
        File jar = new File(pluginDir, "charge-test.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(CalculatorPlugin.PLUGIN_CLASS_KEY, ChargePlugin.class.getName());
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        Properties plugins = PluginExample.getPluginList();
        // With the class left empty and a jar given, the display's plugin must be created from the
        // jar manifest, as the assertion below checks.
        plugins.setProperty("charge.class", "");
        plugins.setProperty("charge.jar", "charge-test.jar");
        MolPanel panel = new MolPanel();
        panel.setMol(MolImporter.importMol("CCO"));
        PluginFactory factory = createFactory(plugins, panel);
        try {
            assertTrue(factory.getDisplay(0).getPlugin() instanceof ChargePlugin);
        } finally {
            // Deleted in finally, so the jar is removed even when the assertion fails.
            jar.delete();
        }
        // The fragments plugin has no options pane, so null is expected.
        assertNull(factory.getOptionsPane(factory.getPluginIndex("fragments")));
        try (DialogWatcher watcher = new DialogWatcher()) {
            // An unknown key is not thrown to the caller; it is reported as an error message
            // dialog.
            runPlugin(panel, "nosuch");
            String message = watcher.awaitMessages(1).get(0);
            assertTrue(message, message.startsWith("Error: Cannot run plugin: unknown plugin"));
        }
    }

    @Test
    public void displayWritesTablesAndHandsAtomValuesToViewer() throws Exception {
        CalculatorPluginDisplay display = new PluginFactory(PluginExample.getPluginList()).getDisplay(0);
        CalculatorPlugin plugin = display.getPlugin();
        plugin.setDoublePrecision(2);
        // With precision 2, the pH values 1 and 7.4 become the labels "1.00" and "7.40"; each
        // label heads one row of the table and is followed by the matching value from the single
        // result array.
        String[] labels = display.getLabels(new double[] {1, 7.4});
        assertEquals("  pH  \t  Charge\n  1.00\t -1.00\n  7.40\t  0.50",
                display.getTableText("|pH|Charge", labels, new double[][] {{-1, 0.5}}));

        Properties params = new Properties();
        // With this parameter the result component is a JDialog, as the casts below rely on.
        params.setProperty("mspace", "true");
        display.setParameters(params);
        plugin.setMolecule(MolImporter.importMol("C[NH3+]"), true, false);
        plugin.run();
        display.store();
        // the nitrogen's three implicit hydrogens (atoms 6-8) share its implicit-H result
        String shown = texts(((JDialog)display.getResultComponent()).getContentPane());
        // C[NH3+] gives C1, N2 and then hydrogens H3 to H8, each shown at 0.00.
        assertTrue(shown, shown.contains("\nC1: 0.00\nN2: 1.00\nH3: 0.00\n"));
        assertTrue(shown, shown.endsWith("\nH8: 0.00\n"));

        // a plugin with two atomic result types hands the viewer one value list per molecule
        CalculatorPluginDisplay twoTypes = new CalculatorPluginDisplay();
        ChargePlugin charges = new ChargePlugin() {
            public Object[] getResultTypes() {
                // Two result types, both "charge", so each molecule has two atomic value lists.
                return new Object[] {"charge", "charge"};
            }
        };
        twoTypes.setPlugin(charges);
        twoTypes.setParameters(params);
        for (String smiles : new String[] {"C[NH3+]", "CC(=O)[O-]"}) {
            charges.setMolecule(MolImporter.importMol(smiles), true, false);
            charges.run();
            // store is called once for each molecule; O4: -1.00 comes from the second molecule,
            // acetate, so both stored results are shown.
            twoTypes.store();
        }
        shown = texts(((JDialog)twoTypes.getResultComponent()).getContentPane());
        assertTrue(shown, shown.contains("\nO4: -1.00\n"));

        // no result molecule: nothing to show
        CalculatorPluginDisplay none = new CalculatorPluginDisplay();
        none.setPlugin(new ChargePlugin() {
            public Molecule getResultMolecule() {
                return null;
            }
        });
        none.setParameters(params);
        // store is called without a run; with no result molecule nothing is kept, and the result
        // component is null.
        none.store();
        assertNull(none.getResultComponent());
    }

    @Test
    public void displayFusesUnlabelledResultsAndAddsThePH() throws Exception {
        // The pH is fixed at 7.4, and the result molecule's properties are cleared, so the results
        // carry no labels and are fused into one cell.
        ChargePlugin plugin = new ChargePlugin() {
            public double getpH() {
                return 7.4;
            }

            public Molecule getResultMolecule() throws PluginException {
                Molecule mol = super.getResultMolecule();
                mol.clearProperties();
                return mol;
            }
        };
        CalculatorPluginDisplay display = new CalculatorPluginDisplay();
        display.setPlugin(plugin);
        // The arrow from (0,0,0) to (1,0,0) makes the fused result a reaction, its two stored
        // molecules becoming the 2 fragments of cell 0.
        display.setReactionArrow(new DPoint3[] {new DPoint3(0, 0, 0), new DPoint3(1, 0, 0)});
        for (String smiles : new String[] {"CC(=O)O", "CCO"}) {
            plugin.setMolecule(MolImporter.importMol(smiles), true, false);
            plugin.run();
            display.store();
        }
        ViewPanel view = (ViewPanel)display.getResultComponent();
        Molecule shown = view.getM(0);
        assertTrue(shown.isReaction());
        assertEquals(2, shown.getFragCount());
        assertNull(view.getM(1));
        // The pH is added to the view as text with two decimals: " pH = 7.40".
        assertTrue(texts(view), texts(view).contains(" pH = 7.40"));
    }
}
