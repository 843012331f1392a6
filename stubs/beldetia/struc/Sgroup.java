/* Stand-in for the host's structure library: an S-group (polymer repeat unit, multicenter attachment). Chemistry is handed on to CDK. */
package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of atoms of a molecule with a type.
 */
public class Sgroup implements Serializable {

    /** Structure repeat unit (polymer). */
    public static final int SRU = 2;
    /** Multicenter attachment. */
    public static final int MULTICENTER = 14;

    private int type;
    private List atoms = new ArrayList();

    public Sgroup(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Adds an atom to the group.
     */
    public void addAtom(MolAtom a) {
        atoms.add(a);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    /**
     * Returns the live list of the atoms (MolAtom objects) covered by the group.
     */
    public List getAtoms() {
        return atoms;
    }
}
