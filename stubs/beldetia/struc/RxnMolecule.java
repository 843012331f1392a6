/* Stand-in for the host's structure library: a reaction held as one graph with an arrow. Chemistry is handed on to CDK. */
package beldetia.struc;

/**
 * A reaction: reactant, agent and product atoms in one graph, plus a reaction arrow.
 */
public class RxnMolecule extends Molecule {

    DPoint3[] arrow;

    public RxnMolecule() {
    }

    public boolean isReaction() {
        return true;
    }

    public void setReactionArrow(DPoint3[] arrow) {
        this.arrow = arrow;
    }

    public DPoint3[] getReactionArrow() {
        return arrow;
    }

    /**
     * Returns the molecule as a reaction, or null if it is not one.
     */
    public static RxnMolecule getReaction(Molecule m) {
        return m instanceof RxnMolecule ? (RxnMolecule) m : null;
    }
}
