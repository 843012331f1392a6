/*
 * Splits the input molecule into its fragments with convertToFrags and wraps each one in its own
 * document. They are offered as the single "fragments" result in the molecules domain.
 * setInputMolecule must come before run.
 */
package beldetia.marvin.example;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Example plugin: the fragments of the molecule, as several result molecules.
 */
public class FragmentPlugin extends CalculatorPlugin {

    private Molecule molecule = null;
    private List fragments = new ArrayList();

    public String getProductName() {
        return "Fragment Plugin";
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    protected void setInputMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public boolean run() {
        // Clearing first makes a rerun replace the fragments instead of appending to them.
        fragments.clear();
        Molecule[] frags = molecule.convertToFrags();
        for (int i = 0; i < frags.length; ++i) {
            fragments.add(new MDocument(frags[i]));
        }
        return true;
    }

    public Object[] getResultTypes() {
        return new Object[] {"fragments"};
    }

    public int getResultDomain(Object type) {
        return MOLECULES;
    }

    public int getResultCount(Object type) {
        return fragments.size();
    }

    public PluginMDocSource getResultSource() {
        // The source gets an iterator over the live list, so a run while it is still being read
        // changes the list under it.
        return new PluginMDocSource(fragments.iterator(), fragments.size());
    }
}
