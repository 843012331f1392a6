/* Stand-in for the host's structure library: an atom of a molecule. Chemistry is handed on to CDK. */
package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.config.Elements;

/**
 * An atom. Atomic number 0 with the pseudo flag is a pseudo atom (SMILES "*"),
 * 134 is an R-group atom.
 */
public class MolAtom implements Serializable {

    /** Atomic number of R-group atoms. */
    static final int RGROUP = 134;

    private int atno;
    private int charge;
    private int radical;
    private int implicitH;
    private String extraLabel;
    private double x, y, z;
    private int setSeq;
    List bonds = new ArrayList();
    /** Tetrahedral parity: 0 none, 1 anticlockwise, 2 clockwise (see Molecule.getChirality). */
    int chirality;
    /** True for pseudo atoms (SMILES "*"). */
    boolean pseudo;
    /** Mass number, 0 when not given. */
    int massno;
    /** R-group number of an R-group atom. */
    int rgroup;
    /** Reaction role: 0 none, 1 reactant, 2 agent, 3 product. */
    int rxnRole;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    /**
     * Returns the element symbol, "R" for R-group atoms and "*" for pseudo atoms.
     */
    public String getSymbol() {
        if (atno == RGROUP) {
            return "R";
        }
        if (atno == 0 || pseudo) {
            return "*";
        }
        return Elements.ofNumber(atno).symbol();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    /**
     * Returns the atom at the other end of the i-th bond.
     */
    public MolAtom getLigand(int i) {
        return getBond(i).getOtherAtom(this);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * Returns the radical state: 0 none, 1 singlet, 2 doublet, 3 triplet.
     */
    public int getRadical() {
        return radical;
    }

    void setRadical(int radical) {
        this.radical = radical;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int n) {
        implicitH = n;
    }

    /**
     * Returns the number of hydrogen atom ligands.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bonds.size(); i++) {
            if (getLigand(i).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns true if the atom has an aromatic (type 4) bond.
     */
    public boolean hasAromaticBond() {
        for (int i = 0; i < bonds.size(); i++) {
            if (getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    public boolean isPseudo() {
        return pseudo;
    }

    /**
     * Returns true for an uncharged hydrogen without mass number that has exactly one
     * single bond to a non-hydrogen atom. The flags are ignored.
     */
    public boolean isImplicitizableH(int flags) {
        if (atno != 1 || charge != 0 || massno != 0 || radical != 0 || bonds.size() != 1) {
            return false;
        }
        return getBond(0).getType() == MolBond.SINGLE && getLigand(0).getAtno() != 1;
    }

    public void setExtraLabel(String label) {
        extraLabel = label;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    /**
     * Recomputes the implicit hydrogen count from a small valence table for the element
     * and charge. Aromatic bonds count 1.5 (the sum is rounded up), query bonds 1,
     * coordinate bonds 0. Atoms not in the table are left unchanged.
     */
    public void valenceCheck() {
        int[] allowed = allowedValences();
        if (allowed == null) {
            return;
        }
        double sum = 0;
        for (int i = 0; i < bonds.size(); i++) {
            int t = getBond(i).getType();
            if (t == MolBond.DOUBLE) {
                sum += 2;
            } else if (t == MolBond.TRIPLE) {
                sum += 3;
            } else if (t == MolBond.AROMATIC) {
                sum += 1.5;
            } else if (t != MolBond.COORDINATE) {
                sum += 1;
            }
        }
        if (radical == 2) {
            sum += 1;
        } else if (radical == 1 || radical == 3) {
            sum += 2;
        }
        int used = (int) Math.ceil(sum);
        implicitH = 0;
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i] >= used) {
                implicitH = allowed[i] - used;
                break;
            }
        }
    }

    private int[] allowedValences() {
        switch (atno) {
        case 1:
            return charge == 0 ? new int[] {1} : null;
        case 5:
            return charge == 0 ? new int[] {3} : null;
        case 6:
            return charge == 0 ? new int[] {4} : null;
        case 7:
            return charge == 0 ? new int[] {3, 5} : charge == 1 ? new int[] {4}
                    : charge == -1 ? new int[] {2} : null;
        case 8:
            return charge == 0 ? new int[] {2} : charge == 1 ? new int[] {3}
                    : charge == -1 ? new int[] {1} : null;
        case 15:
            return charge == 0 ? new int[] {3, 5} : null;
        case 16:
            return charge == 0 ? new int[] {2, 4, 6} : charge == 1 ? new int[] {3} : null;
        case 9:
        case 17:
        case 35:
        case 53:
            return charge == 0 ? new int[] {1} : null;
        default:
            return null;
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int seq) {
        setSeq = seq;
    }

    /**
     * Copies the atom's own data (not its bonds) to a new atom.
     */
    MolAtom copyAtom() {
        MolAtom a = new MolAtom(atno);
        a.charge = charge;
        a.radical = radical;
        a.implicitH = implicitH;
        a.extraLabel = extraLabel;
        a.x = x;
        a.y = y;
        a.z = z;
        a.setSeq = setSeq;
        a.chirality = chirality;
        a.pseudo = pseudo;
        a.massno = massno;
        a.rgroup = rgroup;
        a.rxnRole = rxnRole;
        return a;
    }
}
