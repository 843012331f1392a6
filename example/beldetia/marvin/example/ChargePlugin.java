/*
 * Reads each atom's formal charge from the input molecule into an array and sums the charges into
 * a total, then reports both: "charge" as an atom-level result and "totalcharge" as a
 * molecule-level one. setInputMolecule must come before run, and run before any result getter or
 * getResultMolecule, because charges stays null until run fills it. getResultMolecule puts the
 * same values on the display molecule, labelling atom i with charges[i].
 */
package beldetia.marvin.example;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Example plugin: the formal charge of each atom and the total charge of the standardized
 * molecule.
 */
public class ChargePlugin extends CalculatorPlugin {

    private static final String CHARGE = "charge";
    private static final String TOTAL_CHARGE = "totalcharge";

    private Molecule molecule = null;
    private double[] charges = null;
    private double totalCharge = 0;

    public String getProductName() {
        return "Charge Plugin";
    }

    public void setParameters(Properties params) throws PluginException {
        setDoublePrecision(params.getProperty("precision"));
        setKeepHydrogens(params);
    }

    protected void setInputMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public boolean run() {
        charges = new double[molecule.getAtomCount()];
        // The total is reset so that a second run does not add to the first; for example, charges
        // +1, -1 and 0 give a total of 0.
        totalCharge = 0;
        for (int i = 0; i < charges.length; ++i) {
            charges[i] = molecule.getAtom(i).getCharge();
            totalCharge += charges[i];
        }
        return true;
    }

    public Object[] getResultTypes() {
        return new Object[] {CHARGE, TOTAL_CHARGE};
    }

    public int getResultDomain(Object type) {
        // Any type other than "charge", including an unknown one, counts as molecule-level.
        return CHARGE.equals(type) ? ATOM : MOLECULE;
    }

    public int getResultCount(Object type) {
        return CHARGE.equals(type) ? charges.length : 1;
    }

    public Object getResult(Object type, int index) {
        if (CHARGE.equals(type)) {
            // An index at or past the atom count gives NAN instead of throwing.
            return index < charges.length ? new Double(charges[index]) : NAN;
        }
        // An unknown type gives 0 rather than null.
        return new Double(TOTAL_CHARGE.equals(type) ? totalCharge : 0);
    }

    public String getResultAsString(Object type, int index, Object param) {
        return format(((Double)getResult(type, index)).doubleValue());
    }

    public String getTypeString(Object type) {
        if (CHARGE.equals(type)) {
            return "Formal charge";
        }
        return TOTAL_CHARGE.equals(type) ? "Total charge" : null;
    }

    /**
     * The standardized molecule with the atoms' charges as labels and the total charge as a
     * property; explicit hydrogens are left out unless they are kept.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule result = getDisplayMolecule();
        for (int i = 0; i < charges.length; ++i) {
            result.getAtom(i).setExtraLabel(format(charges[i]));
        }
        // The labels are placed by index before dehydrogenize runs, while the atom list is still
        // the full one.
        if (!keepHydrogens) {
            dehydrogenize(result);
        }
        result.setProperty(TOTAL_CHARGE, format(totalCharge));
        return result;
    }
}
