/* Stand-in for the host's structure library: the atom/bond graph of a molecule. Chemistry is handed on to CDK. */
package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A graph of atoms and bonds.
 */
public class MoleculeGraph implements Serializable {

    List atoms = new ArrayList();
    List bonds = new ArrayList();
    int dim;

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    /**
     * Returns the dimension of the coordinates: 0 none, 2 or 3.
     */
    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /**
     * Computes 2D coordinates with CDK's StructureDiagramGenerator (z = 0) and sets the
     * dimension to 2. Any requested dimension gives a 2D layout; options are ignored.
     */
    public void clean(int dim, String options) {
        CdkBridge.layout2D(this);
        this.dim = 2;
    }
}
