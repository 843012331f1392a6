/* Stand-in for the host's structure library: conversion between the molecule model and CDK containers. Chemistry is handed on to CDK. */
package beldetia.struc;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.TetrahedralChirality;

/**
 * Builds CDK mirrors of molecules (atom i and bond i of the mirror are atom i and bond i
 * of the molecule) and reads CDK containers into the model. CDK objects are never kept.
 */
class CdkBridge {

    static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    /**
     * Returns a CDK container mirroring the graph, with atoms and bonds at the same indices.
     */
    static IAtomContainer toCdk(MoleculeGraph g) {
        IAtomContainer c = BUILDER.newAtomContainer();
        for (int i = 0; i < g.atoms.size(); i++) {
            MolAtom a = (MolAtom) g.atoms.get(i);
            IAtom ca;
            if (a.getAtno() == MolAtom.RGROUP) {
                ca = BUILDER.newInstance(IPseudoAtom.class, a.rgroup > 0 ? "R" + a.rgroup : "R");
            } else if (a.getAtno() == 0) {
                ca = BUILDER.newInstance(IPseudoAtom.class, "*");
            } else {
                ca = BUILDER.newInstance(IAtom.class, Elements.ofNumber(a.getAtno()).symbol());
                ca.setAtomicNumber(a.getAtno());
            }
            ca.setFormalCharge(a.getCharge());
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (a.massno > 0) {
                ca.setMassNumber(a.massno);
            }
            if (g.dim == 2) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            } else if (g.dim == 3) {
                ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            }
            ca.setIsAromatic(a.hasAromaticBond());
            c.addAtom(ca);
            int unpaired = a.getRadical() == 2 ? 1 : a.getRadical() == 1 || a.getRadical() == 3 ? 2 : 0;
            for (int k = 0; k < unpaired; k++) {
                c.addSingleElectron(i);
            }
        }
        for (int i = 0; i < g.bonds.size(); i++) {
            MolBond b = g.getBond(i);
            IBond cb = BUILDER.newInstance(IBond.class, c.getAtom(g.atoms.indexOf(b.getAtom1())),
                    c.getAtom(g.atoms.indexOf(b.getAtom2())));
            int t = b.getType();
            if (t == MolBond.AROMATIC) {
                cb.setOrder(IBond.Order.UNSET);
                cb.setIsAromatic(true);
            } else if (t == MolBond.DOUBLE || t == 7) {
                cb.setOrder(IBond.Order.DOUBLE);
            } else if (t == MolBond.TRIPLE) {
                cb.setOrder(IBond.Order.TRIPLE);
            } else {
                cb.setOrder(IBond.Order.SINGLE);
            }
            c.addBond(cb);
        }
        for (int i = 0; i < g.atoms.size(); i++) {
            MolAtom a = (MolAtom) g.atoms.get(i);
            if (a.chirality != 1 && a.chirality != 2) {
                continue;
            }
            int n = a.getBondCount();
            if (!(n == 4 || (n == 3 && a.getImplicitHcount() == 1))) {
                continue;
            }
            IAtom[] ligands = new IAtom[4];
            for (int j = 0; j < n; j++) {
                ligands[j] = c.getAtom(g.atoms.indexOf(a.getLigand(j)));
            }
            if (n == 3) {
                ligands[3] = c.getAtom(i);
            }
            c.addStereoElement(new TetrahedralChirality(c.getAtom(i), ligands,
                    a.chirality == 1 ? ITetrahedralChirality.Stereo.ANTI_CLOCKWISE
                            : ITetrahedralChirality.Stereo.CLOCKWISE));
        }
        return c;
    }

    /**
     * Appends the atoms, bonds, S-groups and tetrahedral stereo of a CDK container to the
     * molecule, giving the new atoms the reaction role. Sets the dimension when the
     * container has coordinates.
     */
    static void fromCdk(IAtomContainer c, Molecule m, int role) {
        MolAtom[] map = new MolAtom[c.getAtomCount()];
        for (int i = 0; i < c.getAtomCount(); i++) {
            IAtom ca = c.getAtom(i);
            MolAtom a;
            if (ca instanceof IPseudoAtom) {
                String label = ((IPseudoAtom) ca).getLabel();
                if (label != null && label.startsWith("_")) {
                    label = label.substring(1);
                }
                if (label != null && label.matches("R\\d*")) {
                    a = new MolAtom(MolAtom.RGROUP);
                    a.rgroup = label.length() > 1 ? Integer.parseInt(label.substring(1)) : 0;
                } else {
                    a = new MolAtom(0);
                    a.pseudo = true;
                }
            } else {
                a = new MolAtom(ca.getAtomicNumber() == null ? 0 : ca.getAtomicNumber().intValue());
            }
            if (ca.getFormalCharge() != null) {
                a.setCharge(ca.getFormalCharge().intValue());
            }
            if (ca.getImplicitHydrogenCount() != null) {
                a.setImplicitHcount(ca.getImplicitHydrogenCount().intValue());
            }
            if (ca.getMassNumber() != null) {
                a.massno = ca.getMassNumber().intValue();
            }
            int unpaired = c.getConnectedSingleElectronsCount(ca);
            a.setRadical(unpaired == 1 ? 2 : unpaired == 2 ? 3 : 0);
            if (ca.getPoint3d() != null) {
                Point3d p = ca.getPoint3d();
                a.setXYZ(p.x, p.y, p.z);
                m.dim = 3;
            } else if (ca.getPoint2d() != null) {
                Point2d p = ca.getPoint2d();
                a.setXYZ(p.x, p.y, 0);
                if (m.dim == 0) {
                    m.dim = 2;
                }
            }
            a.rxnRole = role;
            map[i] = a;
            m.add(a);
        }
        for (int i = 0; i < c.getBondCount(); i++) {
            IBond cb = c.getBond(i);
            MolBond b = new MolBond(map[c.indexOf(cb.getBegin())], map[c.indexOf(cb.getEnd())]);
            if (cb.isAromatic()) {
                b.setType(MolBond.AROMATIC);
            } else if (cb.getOrder() == IBond.Order.DOUBLE) {
                b.setType(MolBond.DOUBLE);
            } else if (cb.getOrder() == IBond.Order.TRIPLE) {
                b.setType(MolBond.TRIPLE);
            }
            m.add(b);
        }
        for (Iterator it = c.stereoElements().iterator(); it.hasNext();) {
            IStereoElement se = (IStereoElement) it.next();
            if (se instanceof ITetrahedralChirality) {
                readTetrahedral(c, (ITetrahedralChirality) se, map);
            }
        }
        List sgroups = (List) c.getProperty(CDKConstants.CTAB_SGROUPS);
        if (sgroups != null) {
            for (int i = 0; i < sgroups.size(); i++) {
                org.openscience.cdk.sgroup.Sgroup cs = (org.openscience.cdk.sgroup.Sgroup) sgroups.get(i);
                int type;
                if (cs.getType() == SgroupType.CtabStructureRepeatUnit) {
                    type = Sgroup.SRU;
                } else if (cs.getType() == SgroupType.ExtMulticenter) {
                    type = Sgroup.MULTICENTER;
                } else {
                    continue;
                }
                Sgroup sg = new Sgroup(type);
                for (int j = 0; j < c.getAtomCount(); j++) {
                    if (cs.getAtoms().contains(c.getAtom(j))) {
                        sg.addAtom(map[j]);
                        // the "*" of a multicenter group is its center, not a pseudo atom
                        map[j].pseudo &= type != Sgroup.MULTICENTER;
                    } else if (type == Sgroup.SRU) {
                        // a "*" bonded to a repeat unit is a polymer end, not a pseudo atom
                        for (Iterator nb = c.getConnectedAtomsList(c.getAtom(j)).iterator(); nb.hasNext();) {
                            map[j].pseudo &= !cs.getAtoms().contains(nb.next());
                        }
                    }
                }
                m.sgroups.add(sg);
            }
        }
    }

    /**
     * Stores the parity relative to the atom's own ligand order (bond order, implicit H last).
     */
    private static void readTetrahedral(IAtomContainer c, ITetrahedralChirality tc, MolAtom[] map) {
        int focus = c.indexOf(tc.getChiralAtom());
        MolAtom a = map[focus];
        IAtom[] ligands = tc.getLigands();
        int n = a.getBondCount();
        if (ligands.length != 4 || !(n == 4 || (n == 3 && a.getImplicitHcount() == 1))) {
            return;
        }
        // position of each CDK ligand in the atom's own order
        int[] perm = new int[4];
        for (int i = 0; i < 4; i++) {
            int k = c.indexOf(ligands[i]);
            perm[i] = -1;
            if (k == focus) {
                perm[i] = 3;
            } else {
                for (int j = 0; j < n; j++) {
                    if (a.getLigand(j) == map[k]) {
                        perm[i] = j;
                    }
                }
            }
            if (perm[i] < 0) {
                return;
            }
        }
        int inversions = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (perm[i] > perm[j]) {
                    inversions++;
                }
            }
        }
        int parity = tc.getStereo() == ITetrahedralChirality.Stereo.ANTI_CLOCKWISE ? 1 : 2;
        if (inversions % 2 == 1) {
            parity = 3 - parity;
        }
        a.chirality = parity;
    }

    static boolean hasAromaticBond(MoleculeGraph g) {
        for (int i = 0; i < g.bonds.size(); i++) {
            if (g.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes plain SMILES (stereo and mass numbers, no CXSMILES extension).
     */
    static String toSmiles(MoleculeGraph g) {
        int flavor = SmiFlavor.Stereo | SmiFlavor.AtomicMass;
        if (hasAromaticBond(g)) {
            flavor |= SmiFlavor.UseAromaticSymbols;
        }
        try {
            return new SmilesGenerator(flavor).create(toCdk(g));
        } catch (CDKException e) {
            throw new IllegalStateException("Cannot write SMILES: " + e.getMessage());
        }
    }

    /**
     * Writes the molecule as SMARTS: atoms match element and charge (pseudo and R-group
     * atoms match any atom), bonds match their bond type.
     */
    static String toSmarts(MoleculeGraph g) {
        QueryAtomContainer q = new QueryAtomContainer(BUILDER);
        for (int i = 0; i < g.atoms.size(); i++) {
            MolAtom a = (MolAtom) g.atoms.get(i);
            Expr e;
            if (a.getAtno() == 0 || a.getAtno() == MolAtom.RGROUP) {
                e = new Expr(Expr.Type.TRUE);
            } else {
                e = new Expr(Expr.Type.ELEMENT, a.getAtno());
                if (a.getCharge() != 0) {
                    e = e.and(new Expr(Expr.Type.FORMAL_CHARGE, a.getCharge()));
                }
            }
            q.addAtom(new QueryAtom(e));
        }
        for (int i = 0; i < g.bonds.size(); i++) {
            MolBond b = g.getBond(i);
            Expr e;
            switch (b.getType()) {
            case 2:
                e = new Expr(Expr.Type.ALIPHATIC_ORDER, 2);
                break;
            case 3:
                e = new Expr(Expr.Type.ALIPHATIC_ORDER, 3);
                break;
            case 4:
                e = new Expr(Expr.Type.IS_AROMATIC);
                break;
            case 5:
                e = new Expr(Expr.Type.SINGLE_OR_DOUBLE);
                break;
            case 6:
                e = new Expr(Expr.Type.SINGLE_OR_AROMATIC);
                break;
            case 7:
                e = new Expr(Expr.Type.DOUBLE_OR_AROMATIC);
                break;
            case 8:
                e = new Expr(Expr.Type.TRUE);
                break;
            default:
                e = new Expr(Expr.Type.ALIPHATIC_ORDER, 1);
            }
            q.addBond(new QueryBond(q.getAtom(g.atoms.indexOf(b.getAtom1())),
                    q.getAtom(g.atoms.indexOf(b.getAtom2())), e));
        }
        return Smarts.generate(q);
    }

    /**
     * Daylight aromaticity on a (kekulized) mirror; bonds found aromatic get type 4.
     */
    static void aromatize(MoleculeGraph g) {
        IAtomContainer c = toCdk(g);
        if (hasAromaticBond(g)) {
            try {
                Kekulization.kekulize(c);
            } catch (CDKException e) {
                // keep the aromatic bonds as they are
            }
        }
        Set found;
        try {
            found = new Aromaticity(ElectronDonation.daylight(),
                    Cycles.or(Cycles.all(), Cycles.relevant())).findBonds(c);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < c.getBondCount(); i++) {
            if (found.contains(c.getBond(i))) {
                g.getBond(i).setType(MolBond.AROMATIC);
            }
        }
    }

    /**
     * Kekulizes the aromatic bonds on a mirror and writes 1/2 back; false on failure.
     */
    static boolean kekulize(MoleculeGraph g) {
        if (!hasAromaticBond(g)) {
            return true;
        }
        IAtomContainer c = toCdk(g);
        try {
            Kekulization.kekulize(c);
        } catch (CDKException e) {
            return false;
        }
        int[] types = new int[c.getBondCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = g.getBond(i).getType();
            if (types[i] == MolBond.AROMATIC) {
                IBond.Order o = c.getBond(i).getOrder();
                if (o == IBond.Order.SINGLE) {
                    types[i] = MolBond.SINGLE;
                } else if (o == IBond.Order.DOUBLE) {
                    types[i] = MolBond.DOUBLE;
                } else {
                    return false;
                }
            }
        }
        for (int i = 0; i < types.length; i++) {
            g.getBond(i).setType(types[i]);
        }
        return true;
    }

    /**
     * Computes 2D coordinates with the StructureDiagramGenerator and writes them back
     * (z = 0). In a reaction the reactants, agents and products are then placed left of,
     * above and right of the arrow.
     */
    static void layout2D(MoleculeGraph g) {
        IAtomContainer c = toCdk(g);
        for (int i = 0; i < c.getAtomCount(); i++) {
            c.getAtom(i).setPoint2d(null);
            c.getAtom(i).setPoint3d(null);
        }
        try {
            new StructureDiagramGenerator().generateCoordinates(c);
        } catch (CDKException e) {
            throw new IllegalStateException("2D layout failed: " + e.getMessage());
        }
        for (int i = 0; i < c.getAtomCount(); i++) {
            Point2d p = c.getAtom(i).getPoint2d();
            ((MolAtom) g.atoms.get(i)).setXYZ(p.x, p.y, 0);
        }
        if (g instanceof RxnMolecule) {
            placeReaction((RxnMolecule) g);
        }
    }

    private static void placeReaction(RxnMolecule r) {
        double gap = 1.5;
        double[][] box = new double[4][];
        for (int i = 0; i < r.atoms.size(); i++) {
            MolAtom a = (MolAtom) r.atoms.get(i);
            int role = a.rxnRole;
            if (box[role] == null) {
                box[role] = new double[] {a.getX(), a.getX(), a.getY(), a.getY()};
            }
            double[] b = box[role];
            b[0] = Math.min(b[0], a.getX());
            b[1] = Math.max(b[1], a.getX());
            b[2] = Math.min(b[2], a.getY());
            b[3] = Math.max(b[3], a.getY());
        }
        double[] dx = new double[4];
        double[] dy = new double[4];
        double x = 0;
        for (int role = 0; role <= 1; role++) {
            if (box[role] != null) {
                dx[role] = x - box[role][0];
                dy[role] = -(box[role][2] + box[role][3]) / 2;
                x += box[role][1] - box[role][0] + gap;
            }
        }
        double arrowLen = 3.0;
        if (box[2] != null) {
            arrowLen = Math.max(arrowLen, box[2][1] - box[2][0] + gap);
            dx[2] = x + (arrowLen - (box[2][1] - box[2][0])) / 2 - box[2][0];
            dy[2] = gap / 2 - box[2][2];
        }
        DPoint3[] arrow = new DPoint3[] {new DPoint3(x, 0, 0), new DPoint3(x + arrowLen, 0, 0)};
        x += arrowLen + gap;
        if (box[3] != null) {
            dx[3] = x - box[3][0];
            dy[3] = -(box[3][2] + box[3][3]) / 2;
        }
        for (int i = 0; i < r.atoms.size(); i++) {
            MolAtom a = (MolAtom) r.atoms.get(i);
            a.setXYZ(a.getX() + dx[a.rxnRole], a.getY() + dy[a.rxnRole], 0);
        }
        r.setReactionArrow(arrow);
    }
}
