/* Stand-in for the host's structure library: a document holding a molecule. Chemistry is handed on to CDK. */
package beldetia.struc;

import java.io.Serializable;

/**
 * A document that owns a main molecule.
 */
public class MDocument implements Serializable {

    private Molecule mol;

    /**
     * Creates a document for the molecule and sets the molecule's document to this.
     */
    public MDocument(Molecule m) {
        mol = m;
        m.document = this;
    }

    public Molecule getMainMoleculeGraph() {
        return mol;
    }
}
