/* Stand-in for the host's structure library: a bond between two atoms. Chemistry is handed on to CDK. */
package beldetia.struc;

import java.io.Serializable;

/**
 * A bond. Type codes are molfile codes: 1 single, 2 double, 3 triple, 4 aromatic,
 * 5 single or double, 6 single or aromatic, 7 double or aromatic, 8 any, 9 coordinate.
 */
public class MolBond implements Serializable {

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    public static final int COORDINATE = 9;

    private MolAtom atom1;
    private MolAtom atom2;
    private int type = SINGLE;
    private int setSeq;

    /**
     * Creates a single bond. The bond is registered with its atoms by Molecule.add(MolBond).
     */
    public MolBond(MolAtom a1, MolAtom a2) {
        atom1 = a1;
        atom2 = a2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /**
     * Returns the atom at the other end of the bond.
     */
    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int seq) {
        setSeq = seq;
    }
}
