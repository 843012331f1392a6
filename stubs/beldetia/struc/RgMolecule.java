/* Stand-in for the host's structure library: a molecule with R-group atoms. Chemistry is handed on to CDK. */
package beldetia.struc;

/**
 * A molecule that has R-group atoms (atomic number 134).
 */
public class RgMolecule extends Molecule {

    int rgroupCount;

    public RgMolecule() {
    }

    /**
     * Returns the number of R-group definitions (0 for molecules read from SMILES,
     * which carry no definitions).
     */
    public int getRgroupCount() {
        return rgroupCount;
    }
}
