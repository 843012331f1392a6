/*
 * Tests CalculatorPlugin through ChargePlugin. The tests cover how setMolecule prepares the
 * calculation molecule: keeping the largest fragment, neutralizing a nitro group, and keeping,
 * dropping or restoring explicit hydrogens. They also check that checkMolecule rejects structures
 * it cannot handle, and how format prints numbers at a given precision and width. The last test
 * covers creating a plugin by class name or JAR, with the messages given when either is missing.
 * chargePlugin passes parameters as Properties strings, the way a caller would supply them.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.example.ChargePlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolImporter;
import beldetia.struc.Molecule;

import java.util.Properties;

import org.junit.Test;

public class CalculatorPluginTest {

    private static ChargePlugin chargePlugin(String precision, boolean keepHydrogens) throws Exception {
        ChargePlugin plugin = new ChargePlugin();
        Properties params = new Properties();
        params.setProperty("precision", precision);
        params.setProperty("keephydrogens", String.valueOf(keepHydrogens));
        plugin.setParameters(params);
        return plugin;
    }

    /**
     * Counts atoms with the given atomic number; the tests use 1 to count hydrogens.
     */
    private static int countAtoms(Molecule mol, int atno) {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            n += mol.getAtom(i).getAtno() == atno ? 1 : 0;
        }
        return n;
    }

    @Test
    public void setMoleculeKeepsLargestFragmentAndNeutralizesNitroGroup() throws Exception {
        ChargePlugin plugin = chargePlugin("2", false);
        Molecule input = MolImporter.importMol("O=[N+]([O-])c1ccccc1.O");
        // setMolecule returns the input itself. The calculation molecule is separate, holding
        // nitrobenzene's 9 heavy atoms (O0, N1, O2, C3 to C8), while the water oxygen, input atom
        // 9, has no index in it.
        Molecule result = plugin.setMolecule(input, true, true);
        assertSame(input, result);
        Molecule calc = plugin.getCalcMolecule();
        assertEquals(9, calc.getAtomCount());
        assertEquals(-1, plugin.getAtomIndex(9)); // the water is gone
        assertEquals(1, plugin.getAtomIndex(1));
        // The charged nitro nitrogen and its negative oxygen are made neutral, with two double
        // bonds, so the total charge comes out as "0.00" at precision 2.
        MolAtom n = calc.getAtom(1);
        assertEquals(7, n.getAtno());
        assertEquals(0, n.getCharge());
        assertEquals(MolBond.DOUBLE, n.getBond(0).getType());
        assertEquals(MolBond.DOUBLE, n.getBond(1).getType());
        assertTrue(plugin.run());
        assertEquals("0.00", plugin.getResultAsString("totalcharge", 0, null));
    }

    @Test
    public void explicitHydrogensAreKeptOrRestored() throws Exception {
        ChargePlugin keep = chargePlugin("1", true);
        // In [H]OC(=O)C[NH3+] the atoms are H0, O1, C2, O3, C4 and N5, so atom 5 is the nitrogen;
        // precision 1 gives "1.0".
        keep.setMolecule(MolImporter.importMol("[H]OC(=O)C[NH3+]"), true, false);
        keep.run();
        Molecule result = keep.getResultMolecule();
        assertEquals(1, countAtoms(result, 1));
        assertEquals("1.0", result.getProperty("totalcharge"));
        assertEquals("1.0", result.getAtom(5).getExtraLabel());

        ChargePlugin drop = chargePlugin("1", false);
        drop.setMolecule(MolImporter.importMol("[H]OC(=O)C[NH3+]"), true, false);
        drop.run();
        assertEquals(0, countAtoms(drop.getResultMolecule(), 1));

        // a calculation on the dehydrogenized molecule gets the explicit hydrogen back on its atom
        keep.setMolecule(MolImporter.importMol("CC(=O)O[H]"), true, false);
        Molecule calc = keep.getCalcMolecule();
        CalculatorPlugin.dehydrogenize(calc);
        assertEquals(0, countAtoms(calc, 1));
        assertTrue(keep.restoreExplicitHydrogens(calc));
        assertEquals(1, countAtoms(calc, 1));
        assertEquals(8, calc.getAtom(4).getLigand(0).getAtno());
        assertEquals(0, calc.getAtom(3).getImplicitHcount());
    }

    /**
     * Bond types 6 and 9 are set by number, and an index of -1 leaves the bond alone; only the
     * start of the message is compared.
     */
    private static void assertRejected(String smiles, int queryBond, int coordinateBond, String message) throws Exception {
        Molecule mol = MolImporter.importMol(smiles);
        if (queryBond >= 0) {
            mol.getBond(queryBond).setType(6);
        }
        if (coordinateBond >= 0) {
            mol.getBond(coordinateBond).setType(9);
        }
        try {
            new ChargePlugin().checkMolecule(mol);
            fail("accepted: " + smiles);
        } catch (PluginException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(message));
        }
    }

    @Test
    public void checkMoleculeRejectsWhatCannotBeCalculated() throws Exception {
        new ChargePlugin().checkMolecule(MolImporter.importMol("CCO"));
        // In CCO, bond 1 becomes a query bond, and the message shows the molecule in query form.
        assertRejected("CCO", 1, -1, "Calculation result is not defined for query molecules: [#6]-[#6]");
        assertRejected("CC*", -1, -1, "Calculation result is not defined for molecules with pseudo atoms.");
        assertRejected("*CC* |Sg:n:1,2::ht|", -1, -1, "Calculation result is not defined for molecules with SRU S-groups.");
        assertRejected("C1=CC=CC=C1.*[Fe] |m:6:0.1.2.3.4.5|", -1, -1, "Calculation result is not defined for molecules with multicenter S-groups.");
        // In CN(C)C.[Fe], bond 2 is turned into a coordinate bond.
        assertRejected("CN(C)C.[Fe]", -1, 2, "Calculation result is not defined for molecules with coordinate bonds.");
    }

    @Test
    public void formatsWithPrecisionAndWidth() throws Exception {
        // With precision "inf", 1/3 prints ten decimals and 2.0 prints "2", with no decimals.
        ChargePlugin plugin = chargePlugin("inf", false);
        assertEquals("0.3333333333", plugin.format(1.0 / 3));
        assertEquals("2", plugin.format(2.0));
        plugin.setDoublePrecision(2);
        // Width 4 pads the integer part, so 1.5 becomes "   1" + ".50"; in a 2D array, values are
        // joined with tabs, as in "  -1.00\t  10.25"; NaN prints as an empty string.
        assertEquals("   1.50", plugin.format(1.5, 4));
        assertEquals("  -1.00\t  10.25", plugin.format(new double[][] {{-1}, {10.25}}, 4));
        assertEquals("", plugin.format(Double.NaN));
    }

    @Test
    public void createLoadsByClassName() throws Exception {
        // The plugin is created from its class name with no JAR; a missing class and a missing JAR
        // each raise a PluginException with its own message.
        assertTrue(CalculatorPlugin.create(ChargePlugin.class.getName(), null) instanceof ChargePlugin);
        try {
            CalculatorPlugin.create("no.such.Plugin", null);
            fail();
        } catch (PluginException ex) {
            assertEquals("Plugin class not found: no.such.Plugin", ex.getMessage());
        }
        try {
            CalculatorPlugin.create(null, "missing.jar");
            fail();
        } catch (PluginException ex) {
            assertEquals("Plugin JAR not found: missing.jar", ex.getMessage());
        }
    }
}
