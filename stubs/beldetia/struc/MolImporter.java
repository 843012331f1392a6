/* Stand-in for the host's structure library: reads molecules from SMILES, CXSMILES and reaction SMILES. Chemistry is handed on to CDK. */
package beldetia.struc;

import java.io.IOException;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Imports molecules from text with CDK's SmilesParser (aromaticity as written).
 */
public class MolImporter {

    /**
     * Reads a SMILES or CXSMILES string; reaction SMILES ("A>B>C") give an RxnMolecule,
     * input with R-group atoms an RgMolecule.
     */
    public static Molecule importMol(String text) throws IOException {
        String s = text.trim();
        String smi = s;
        boolean cx = false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                smi = s.substring(0, i);
                cx = s.substring(i).trim().startsWith("|");
                break;
            }
        }
        SmilesParser parser = new SmilesParser(CdkBridge.BUILDER);
        parser.kekulise(false);
        Molecule m;
        try {
            if (smi.indexOf('>') >= 0) {
                IReaction r = parser.parseReactionSmiles(s);
                m = new RxnMolecule();
                addAll(r.getReactants(), m, 1);
                addAll(r.getAgents(), m, 2);
                addAll(r.getProducts(), m, 3);
                ((RxnMolecule) m).setReactionArrow(new DPoint3[] {new DPoint3(0, 0, 0), new DPoint3(1, 0, 0)});
            } else {
                IAtomContainer c = parser.parseSmiles(s);
                m = new Molecule();
                CdkBridge.fromCdk(c, m, 0);
                for (int i = 0; i < m.getAtomCount(); i++) {
                    if (m.getAtom(i).getAtno() == MolAtom.RGROUP) {
                        Molecule rg = new RgMolecule();
                        rg.atoms = m.atoms;
                        rg.bonds = m.bonds;
                        rg.sgroups = m.sgroups;
                        rg.dim = m.dim;
                        m = rg;
                        break;
                    }
                }
            }
        } catch (CDKException e) {
            throw new IOException(e.getMessage());
        }
        m.inputFormat = cx ? "cxsmiles" : "smiles";
        return m;
    }

    private static void addAll(IAtomContainerSet set, Molecule m, int role) {
        for (int i = 0; i < set.getAtomContainerCount(); i++) {
            CdkBridge.fromCdk(set.getAtomContainer(i), m, role);
        }
    }
}
