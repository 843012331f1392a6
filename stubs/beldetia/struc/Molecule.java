/* Stand-in for the host's structure library: a molecule (atoms, bonds, S-groups, properties). Chemistry is handed on to CDK. */
package beldetia.struc;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule. Operations change the existing atom and bond objects in place, so callers
 * may keep atom references and map them afterwards with indexOf.
 */
public class Molecule extends MoleculeGraph {

    MDocument document;
    List sgroups = new ArrayList();
    MolProperties props = new MolProperties();
    String inputFormat;

    public Molecule() {
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    /**
     * Returns the index of the atom (by identity), or -1 if it is not in the molecule.
     */
    public int indexOf(MolAtom a) {
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i) == a) {
                return i;
            }
        }
        return -1;
    }

    public void add(MolAtom a) {
        atoms.add(a);
    }

    /**
     * Adds the bond and registers it with both of its atoms.
     */
    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
    }

    /**
     * Removes the atom and its bonds (also from the neighbours' and the atom's own bond
     * lists) and from the S-groups.
     */
    public void removeAtom(MolAtom a) {
        for (int i = a.bonds.size() - 1; i >= 0; i--) {
            MolBond b = (MolBond) a.bonds.get(i);
            b.getOtherAtom(a).bonds.remove(b);
            bonds.remove(b);
        }
        a.bonds.clear();
        atoms.remove(a);
        for (int i = 0; i < sgroups.size(); i++) {
            ((Sgroup) sgroups.get(i)).getAtoms().remove(a);
        }
    }

    /**
     * Returns the document of the molecule, or null.
     */
    public MDocument getDocument() {
        return document;
    }

    /**
     * Returns a deep copy (new atoms and bonds, same runtime class, no document).
     */
    public Molecule cloneMolecule() {
        Molecule c = (Molecule) newInstance(getClass());
        Map map = new HashMap();
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = getAtom(i);
            MolAtom ac = a.copyAtom();
            map.put(a, ac);
            c.atoms.add(ac);
        }
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = getBond(i);
            MolBond bc = new MolBond((MolAtom) map.get(b.getAtom1()), (MolAtom) map.get(b.getAtom2()));
            bc.setType(b.getType());
            bc.setSetSeq(b.getSetSeq());
            c.add(bc);
        }
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = (Sgroup) sgroups.get(i);
            Sgroup sc = new Sgroup(sg.getType());
            for (int j = 0; j < sg.getAtomCount(); j++) {
                sc.addAtom((MolAtom) map.get(sg.getAtom(j)));
            }
            c.sgroups.add(sc);
        }
        props.copyTo(c.props);
        c.dim = dim;
        c.inputFormat = inputFormat;
        if (this instanceof RgMolecule) {
            ((RgMolecule) c).rgroupCount = ((RgMolecule) this).rgroupCount;
        }
        if (this instanceof RxnMolecule) {
            DPoint3[] arrow = ((RxnMolecule) this).arrow;
            if (arrow != null) {
                DPoint3[] ac = new DPoint3[arrow.length];
                for (int i = 0; i < arrow.length; i++) {
                    ac[i] = new DPoint3(arrow[i].x, arrow[i].y, arrow[i].z);
                }
                ((RxnMolecule) c).arrow = ac;
            }
        }
        return c;
    }

    /**
     * Returns a deep copy that has its own new document.
     */
    public Molecule cloneMoleculeWithDocument() {
        Molecule c = cloneMolecule();
        new MDocument(c);
        return c;
    }

    /**
     * Returns the number of connected components.
     */
    public int getFragCount() {
        return fragIds(new int[atoms.size()]);
    }

    /**
     * Returns the connected components as instances of cls (Molecule or a subclass).
     * The fragments share the atom and bond objects of this molecule; S-groups whose
     * atoms all lie in a fragment go with it.
     */
    public MoleculeGraph[] findFrags(Class cls) {
        int[] ids = new int[atoms.size()];
        int n = fragIds(ids);
        MoleculeGraph[] frags = (MoleculeGraph[]) Array.newInstance(cls, n);
        for (int f = 0; f < n; f++) {
            Molecule m = (Molecule) newInstance(cls);
            m.dim = dim;
            m.inputFormat = inputFormat;
            frags[f] = m;
        }
        for (int i = 0; i < atoms.size(); i++) {
            ((Molecule) frags[ids[i]]).atoms.add(atoms.get(i));
        }
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = getBond(i);
            ((Molecule) frags[ids[indexOf(b.getAtom1())]]).bonds.add(b);
        }
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = (Sgroup) sgroups.get(i);
            if (sg.getAtomCount() == 0) {
                continue;
            }
            int f = ids[indexOf(sg.getAtom(0))];
            boolean all = true;
            for (int j = 1; j < sg.getAtomCount(); j++) {
                int k = indexOf(sg.getAtom(j));
                if (k < 0 || ids[k] != f) {
                    all = false;
                }
            }
            if (all) {
                ((Molecule) frags[f]).sgroups.add(sg);
            }
        }
        return frags;
    }

    /**
     * Returns the fragments of a copy of this molecule; the receiver is not changed.
     */
    public Molecule[] convertToFrags() {
        return (Molecule[]) cloneMolecule().findFrags(Molecule.class);
    }

    /** Fills the component number of each atom; returns the number of components. */
    private int fragIds(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            ids[i] = -1;
        }
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] >= 0) {
                continue;
            }
            List stack = new ArrayList();
            stack.add(atoms.get(i));
            ids[i] = n;
            while (!stack.isEmpty()) {
                MolAtom a = (MolAtom) stack.remove(stack.size() - 1);
                for (int j = 0; j < a.getBondCount(); j++) {
                    int k = indexOf(a.getLigand(j));
                    if (k >= 0 && ids[k] < 0) {
                        ids[k] = n;
                        stack.add(atoms.get(k));
                    }
                }
            }
            n++;
        }
        return n;
    }

    private static Object newInstance(Class cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName() + ": " + e);
        }
    }

    public Sgroup getSgroup(int i) {
        return (Sgroup) sgroups.get(i);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    /**
     * Returns true if any bond is a query bond (types 5 to 8).
     */
    public boolean isQuery() {
        for (int i = 0; i < bonds.size(); i++) {
            int t = getBond(i).getType();
            if (t >= 5 && t <= 8) {
                return true;
            }
        }
        return false;
    }

    public boolean isReaction() {
        return false;
    }

    /**
     * Returns the tetrahedral parity of the atom: 0 none, 1 anticlockwise, 2 clockwise.
     * The parity is seen from the first ligand (in the atom's bond order, an implicit
     * hydrogen counting last), the other ligands following in that order.
     */
    public int getChirality(int atomIndex) {
        return getAtom(atomIndex).chirality;
    }

    public void setChirality(int atomIndex, int chirality) {
        getAtom(atomIndex).chirality = chirality;
    }

    /**
     * Returns the sum of the implicit hydrogen counts of the atoms.
     */
    public int getImplicitHcount() {
        int n = 0;
        for (int i = 0; i < atoms.size(); i++) {
            n += getAtom(i).getImplicitHcount();
        }
        return n;
    }

    public int getPropertyCount() {
        return props.size();
    }

    public String getProperty(String key) {
        return props.get(key);
    }

    public void setProperty(String key, String value) {
        props.set(key, value);
    }

    public MolProperties properties() {
        return props;
    }

    public void clearProperties() {
        props.clear();
    }

    /**
     * Returns the format the molecule was read from ("smiles" or "cxsmiles"), or null.
     */
    public String getInputFormat() {
        return inputFormat;
    }

    /**
     * Writes the molecule as "smiles", or as SMARTS for "smarts", "cxsmarts" and
     * "cxsmarts:u" (S-groups and other extensions are not written).
     */
    public String toFormat(String fmt) {
        if ("smiles".equals(fmt)) {
            return CdkBridge.toSmiles(this);
        }
        if ("smarts".equals(fmt) || "cxsmarts".equals(fmt) || "cxsmarts:u".equals(fmt)) {
            return CdkBridge.toSmarts(this);
        }
        throw new IllegalArgumentException("Unsupported format: " + fmt);
    }

    /**
     * Perceives aromaticity (Daylight model, any method argument); bonds found aromatic
     * get type 4, the others keep their type.
     */
    public void aromatize(int method) {
        CdkBridge.aromatize(this);
    }

    /**
     * Turns the aromatic bonds into alternating single and double bonds. Returns false
     * (and changes nothing) if that is not possible.
     */
    public boolean dearomatize() {
        return CdkBridge.kekulize(this);
    }

    public void clearExtraLabels() {
        for (int i = 0; i < atoms.size(); i++) {
            getAtom(i).setExtraLabel(null);
        }
    }

    public void setAtomSetSeqs(int seq) {
        for (int i = 0; i < atoms.size(); i++) {
            getAtom(i).setSetSeq(seq);
        }
    }

    public void setBondSetSeqs(int seq) {
        for (int i = 0; i < bonds.size(); i++) {
            getBond(i).setSetSeq(seq);
        }
    }

    /**
     * Adds the atoms, bonds and S-groups of m (the same objects) to this molecule.
     */
    public void fuse(Molecule m) {
        atoms.addAll(m.atoms);
        bonds.addAll(m.bonds);
        sgroups.addAll(m.sgroups);
    }

    /**
     * Turns every implicit hydrogen into an explicit H atom. The argument is ignored.
     */
    public void hydrogenize(boolean add) {
        int n = atoms.size();
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getImplicitHcount(); j++) {
                MolAtom h = new MolAtom(1);
                h.setXYZ(a.getX(), a.getY(), a.getZ());
                add(h);
                add(new MolBond(a, h));
            }
            a.setImplicitHcount(0);
        }
    }

    /**
     * Removes the H atoms for which isImplicitizableH is true and adds them to the
     * neighbours' implicit hydrogen counts. The flags are ignored.
     */
    public void implicitizeHydrogens(int flags) {
        for (int i = atoms.size() - 1; i >= 0; i--) {
            MolAtom h = getAtom(i);
            if (!h.isImplicitizableH(0)) {
                continue;
            }
            MolAtom a = h.getLigand(0);
            // the H moves to the end of the ligand order: keep the parity meaning
            int pos = a.bonds.indexOf(h.getBond(0));
            if (a.chirality != 0 && (a.bonds.size() - 1 - pos) % 2 == 1) {
                a.chirality = 3 - a.chirality;
            }
            removeAtom(h);
            a.setImplicitHcount(a.getImplicitHcount() + 1);
        }
    }

    /**
     * Stereo is not modelled beyond the stored tetrahedral parities, which are kept.
     */
    public void stereoClean() {
    }
}
