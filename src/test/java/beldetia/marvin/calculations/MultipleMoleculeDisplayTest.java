/*
 * Tests fragment displays end to end. run sets up a FragmentPlugin on a molecule, runs it, stores
 * its result in the display and builds the result component on the event dispatch thread. The
 * tests then find the ViewPanel inside that component and check its cells, a limit on the cell
 * count, the remarks, fused and animated display, and selecting a cell into the host panel.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static beldetia.marvin.DialogWatcher.find;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.example.FragmentDisplay;
import beldetia.marvin.example.FragmentPlugin;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MultipleMoleculeDisplayTest {

    /**
     * A static array lets the lambda given to invokeAndWait pass its result back, because a lambda
     * can only capture effectively final locals.
     */
    private static Component[] result;

    private static Component run(MultipleMoleculeDisplay display, MolPanel panel, Molecule mol) throws Exception {
        FragmentPlugin plugin = new FragmentPlugin();
        display.setPlugin(plugin);
        display.setParent(panel);
        display.setTitle("Fragments");
        plugin.setMolecule(mol, true, false);
        plugin.run();
        display.store();
        result = new Component[1];
        // getResultComponent is called on the event dispatch thread; its checked exception is
        // wrapped because a Runnable cannot throw one, and invokeAndWait rethrows it to the test
        // wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = display.getResultComponent();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return result[0];
    }

    @Test
    public void fragmentsAreShownAndSelectedIntoThePanel() throws Exception {
        MolPanel panel = new MolPanel();
        panel.setMol(MolImporter.importMol("CCO.N.c1ccccc1"));
        Component frame = run(new FragmentDisplay(), panel, panel.getMol());
        ViewPanel view = find(frame, ViewPanel.class, null);
        assertEquals("CCO", view.getM(0).toFormat("smiles"));
        // "CCO.N.c1ccccc1" gives three fragments, so cells 0 to 2 hold CCO, N and benzene, and the
        // fourth cell of the grid holds no molecule.
        assertNull(view.getM(3)); // a 2 x 2 grid for three fragments
        assertEquals(2, view.getM(2).getDim()); // cleaned in 2D
        SwingUtilities.invokeAndWait(() -> {
            Component cell = view.getComponent(2);
            // A single click at (5, 5) inside the third cell selects it; Select is clicked in the
            // same event-thread task, so the selection is already made when Select reads it.
            cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            find(frame, AbstractButton.class, "Select").doClick();
        });
        // assertSame shows the panel receives the cell's own molecule object, not a copy.
        assertSame(view.getM(2), panel.getMol());
        assertEquals("c1ccccc1", panel.getMol().toFormat("smiles"));
    }

    @Test
    public void remarksTellOfTooManyOrNoMolecules() throws Exception {
        FragmentDisplay limited = new FragmentDisplay() {
            // Three fragments (C, N, O) against a limit of 2 give two cells, and the remark
            // reports the count of 3.
            protected int getLimit() {
                return 2;
            }
        };
        ViewPanel view = find(run(limited, new MolPanel(), MolImporter.importMol("C.N.O")), ViewPanel.class, null);
        assertEquals(2, view.getCellCount());
        assertTrue(limited.getRemark(), limited.getRemark().startsWith("The number of structures (3) exceeds 2."));

        FragmentDisplay empty = new FragmentDisplay();
        // An empty molecule yields no fragments, so the result component contains no ViewPanel and
        // only the remark explains why.
        assertNull(find(run(empty, new MolPanel(), new Molecule()), ViewPanel.class, null));
        assertEquals("No result molecules were generated.", empty.getRemark());
    }

    @Test(timeout = 20000)
    public void fusedDisplayShowsAllMoleculesInOneCell() throws Exception {
        FragmentDisplay fused = new FragmentDisplay() {
            protected boolean isFusedMultipleMoleculeDisplay() {
                return true;
            }
        };
        ViewPanel view = find(run(fused, new MolPanel(), MolImporter.importMol("CCO.N")), ViewPanel.class, null);
        assertEquals(1, view.getCellCount());
        // CCO has three heavy atoms and N one, so a single cell holding 4 atoms in 2 fragments
        // shows that the results were fused rather than split into cells.
        assertEquals(4, view.getM(0).getAtomCount());
        assertEquals(2, view.getM(0).getFragCount());

        FragmentDisplay animated = new FragmentDisplay() {
            protected boolean isFusedMultipleMoleculeDisplay() {
                return true;
            }

            protected boolean isAnimated() {
                return true;
            }
        };
        view = find(run(animated, new MolPanel(), MolImporter.importMol("CCO.N")), ViewPanel.class, null);
        assertEquals(4, view.getM(0).getAtomCount());
        // The animated fused display still holds all four atoms in cell 0 and nothing in cell 1.
        assertNull(view.getM(1));
    }
}
