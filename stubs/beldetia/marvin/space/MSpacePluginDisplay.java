/*
 * Stand-in for the host program's 3D viewer of plugin results: it draws nothing in 3D. It keeps
 * what the plugin display hands it and answers getMSpaceDialog with a plain dialog that lists,
 * for each molecule, its SMILES, its property text and each atom's result value.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the atoms' result values of a plugin's result molecules.
 */
public class MSpacePluginDisplay implements CallbackIface {

    private String title = null;
    private Molecule[] molecules = new Molecule[0];
    private List resultValues = new ArrayList();
    private int precision = 2;
    private String palette = null;
    private String[] propertyTexts = null;
    private boolean labelOnlyOnHeavyAtoms = false;

    /**
     * @param pluginMode true when the results of a plugin are shown, not used by this stand-in
     * @param codeBase the code base, not used by this stand-in
     */
    public MSpacePluginDisplay(boolean pluginMode, URL codeBase) {
    }

    public Object callback(String name, Object param) {
        if ("setTitle".equals(name)) {
            title = (String)param;
        } else if ("setMolecules".equals(name)) {
            molecules = (Molecule[])param;
        } else if ("setResultValues".equals(name)) {
            resultValues = (List)param;
        } else if ("setPrecision".equals(name)) {
            precision = ((Integer)param).intValue();
        } else if ("setPalette".equals(name)) {
            palette = (String)param;
        } else if ("setPropertyTexts".equals(name)) {
            propertyTexts = (String[])param;
        } else if ("setDisplayLabelOnlyOnHeavyAtoms".equals(name)) {
            labelOnlyOnHeavyAtoms = ((Boolean)param).booleanValue();
        } else if ("getMSpaceDialog".equals(name)) {
            return createDialog((Component)param);
        }
        return null;
    }

    /**
     * A dialog owned by the parent's window that lists the molecules and their atoms' values;
     * the values of a molecule with implicit hydrogens go on with its added hydrogens.
     */
    private JDialog createDialog(Component parent) {
        StringBuffer sb = new StringBuffer("Palette: " + palette);
        for (int i = 0; i < molecules.length; ++i) {
            sb.append("\n\n").append(molecules[i].toFormat("smiles"));
            if (propertyTexts != null && propertyTexts[i] != null) {
                sb.append("\n").append(propertyTexts[i]);
            }
            List values = i < resultValues.size() ? (List)resultValues.get(i) : new ArrayList();
            Molecule mol = molecules[i].cloneMolecule();
            mol.hydrogenize(true);
            for (int j = 0; j < values.size() && j < mol.getAtomCount(); ++j) {
                MolAtom atom = mol.getAtom(j);
                if (!labelOnlyOnHeavyAtoms || atom.getAtno() != 1) {
                    sb.append("\n").append(atom.getSymbol()).append(j + 1).append(": ")
                            .append(String.format(Locale.ROOT, "%." + precision + "f", values.get(j)));
                }
            }
        }
        Window owner = parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(owner, title);
        JTextArea text = new JTextArea(new String(sb), 12, 30);
        text.setEditable(false);
        dialog.getContentPane().add(new JScrollPane(text));
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }
}
