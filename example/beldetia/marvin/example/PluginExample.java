/*
 * Builds the plugin list in memory and imports a molecule from the SMILES argument or a default
 * string. It then opens a frame on the Swing event thread whose Tools menu holds one item per
 * listed plugin. The factory reads the list, and the manager is built on the factory and the
 * panel. Each menu item sends the manager a runPlugin callback carrying the plugin key, the
 * panel's current molecule and 0.
 */
package beldetia.marvin.example;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginManager;
import beldetia.marvin.plugin.PluginFactory;
import beldetia.struc.MolImporter;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The host side of the example: a frame with a molecule panel and a Tools menu that runs the
 * example plugins on the panel's molecule.
 * Usage: PluginExample [SMILES]
 */
public class PluginExample {

    /**
     * The plugin list of the example.
     */
    public static Properties getPluginList() {
        Properties props = new Properties();
        // The keys are listed in menu order; the factory then reads each key's .menu and .class
        // entries, and .display for fragments.
        props.setProperty("plugins", "charge,fragments");
        props.setProperty("charge.menu", "Formal Charge");
        props.setProperty("charge.class", ChargePlugin.class.getName());
        props.setProperty("fragments.menu", "Fragments");
        props.setProperty("fragments.class", FragmentPlugin.class.getName());
        props.setProperty("fragments.display", FragmentDisplay.class.getName());
        return props;
    }

    public static void main(String[] args) throws IOException {
        // Parsing happens before any window exists, so an IOException from importMol ends main
        // with no frame shown.
        final Molecule mol = MolImporter.importMol(args.length > 0 ? args[0] : "c1ccccc1[N+](=O)[O-].CC(=O)[O-]");
        // The frame and its components are built on the event dispatch thread rather than the main
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createFrame(mol).setVisible(true);
            }
        });
    }

    static JFrame createFrame(Molecule mol) {
        JFrame frame = new JFrame("Calculator Plugins");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        final MolPanel panel = new MolPanel();
        panel.setMol(mol);
        frame.getContentPane().add(panel);
        final PluginFactory factory = new PluginFactory(getPluginList());
        final CalculatorPluginManager manager = new CalculatorPluginManager(factory, panel);
        panel.setPluginManager(manager);

        JMenuBar menuBar = new JMenuBar();
        JMenu tools = new JMenu("Tools");
        for (int i = 0; i < factory.getPluginCount(); ++i) {
            // The key is copied into a final local so that each listener keeps its own plugin key.
            final String key = factory.getKey(i);
            JMenuItem item = new JMenuItem(factory.getMenu(i));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // panel.getMol() is read at click time, so the plugin gets the molecule as it
                    // stands then, not the one loaded at startup.
                    manager.callback("runPlugin", new Object[] {key, panel.getMol(), new Integer(0)});
                }
            });
            tools.add(item);
        }
        menuBar.add(tools);
        frame.setJMenuBar(menuBar);
        frame.pack();
        return frame;
    }
}
