/*
 * Builds ResultView windows through a CalculatorPluginDisplay and checks their menus, text-area
 * popup, clipboard copy, console output and closing. It also checks how chart item events swap the
 * molecule in the top viewer and then restore it. Each test runs all of its steps inside a single
 * edt call, so components are built, clicked and inspected on the Swing event thread, and failures
 * are carried back to the JUnit thread. Widgets are located by walking the component tree with
 * find and allAreas, either by component name (such as "copy" or "close") or by type. tearDown
 * disposes the shared view field, so a window left open by a failed test is still released.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.*;

import beldetia.marvin.example.ChargePlugin;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolImporter;
import beldetia.struc.Molecule;

import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.event.*;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import javax.swing.*;

import org.junit.After;
import org.junit.Test;

public class ResultViewTest {

    /**
     * Main window of the running test; it is assigned inside the test so tearDown can dispose it
     * even when an assertion fails partway through.
     */
    private ResultView view;

    /**
     * Unlike Runnable, this allows the test body to throw checked exceptions such as those from
     * MolImporter or the clipboard.
     */
    private interface EdtTask { void run() throws Exception; }

    /**
     * Runs the task synchronously with invokeAndWait. Any Throwable is stored in a one-element
     * array, because the lambda may only capture effectively final locals, and is rethrown on the
     * calling thread once the wait ends.
     */
    private static void edt(EdtTask task) throws Exception {
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try { task.run(); } catch (Throwable t) { failure[0] = t; }
        });
        // Errors, including a failed assertion's AssertionError, must be rethrown before the cast
        // below, since an Error is not an Exception and the cast would fail.
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw (Exception) failure[0];
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers a test that fails before view is assigned.
        edt(() -> { if (view != null) view.dispose(); });
    }

    /**
     * Depth-first search that returns the first match in pre-order, including c itself; a null
     * name matches any name, and null is returned when nothing matches. A JMenu's items live in
     * its popup, which getMenuComponents reaches and getComponents does not, so menu items under
     * the menu bar are found only through that branch.
     */
    private static <T> T find(Component c, Class<T> type, String name) {
        if (type.isInstance(c) && (name == null || name.equals(c.getName()))) return type.cast(c);
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            T found = find(child, type, name);
            if (found != null) return found;
        }
        return null;
    }

    private JMenuItem item(String name) {
        return find(view.getJMenuBar(), JMenuItem.class, name);
    }

    /**
     * Reads the system clipboard as a string; a clipboard without a string flavour makes getData
     * throw.
     */
    private static String clipboardText() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /** Opens the text area's popup menu with a popup-trigger mouse release and returns it. */
    private static JPopupMenu openPopup(JTextArea area) {
        // Dispatches a release at (5,5) with a click count of 1 and popupTrigger set to true (the
        // last argument). The popup opened in response is expected to head the
        // MenuSelectionManager's selected path, and assertSame checks that it belongs to this
        // area.
        area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, true));
        JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        assertSame(area, popup.getInvoker());
        return popup;
    }

    @Test
    public void chargeTableViewMenusAndPopupCopyWriteAndClose() throws Exception {
        // The whole scenario runs in one event-thread task, so no other Swing event is processed
        // between the steps.
        edt(() -> {
            CalculatorPluginDisplay display = new CalculatorPluginDisplay();
            ChargePlugin plugin = new ChargePlugin();
            display.setPlugin(plugin);
            Molecule mol = MolImporter.importMol("CC[O-]");
            plugin.setMolecule(mol);
            // Ethoxide "CC[O-]" has three heavy atoms, and the charge of each is read by atom
            // index 0..2.
            assertTrue(plugin.run());
            double[] charges = new double[3];
            for (int i = 0; i < 3; i++) charges[i] = ((Double) plugin.getResult("charge", i)).doubleValue();
            // The header and the three atom labels give one row per atom; the assertion only
            // requires an "O3\t" row and a "-1" somewhere in the text.
            String table = display.getTableText("|Atom|Charge", new String[] {"C1", "C2", "O3"}, new double[][] {charges});
            assertTrue(table, table.contains("O3\t") && table.contains("-1"));

            // The test follows this order: set the contents, then setMenu, then build, then make
            // the window visible.
            view = display.createResultView("Charges", null);
            view.setTopMolViewer(mol, "Total charge: -1");
            view.setBottomTextArea(table);
            view.setMenu();
            view.build();
            view.setVisible(true);
            // The first ViewPanel in the tree shows the imported molecule itself at index 0.
            assertSame(mol, find(view, ViewPanel.class, null).getM(0));
            // the view panel's cells are text areas too: take the one holding the table
            JTextArea area = allAreas(view).stream().filter(a -> table.equals(a.getText())).findFirst().get();

            // File > Write to Console
            PrintStream out = System.out;
            // Standard output is redirected to an auto-flushing buffer so that the text written by
            // Write to Console can be compared; the finally block restores it even if the click
            // throws.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            System.setOut(new PrintStream(buf, true));
            try {
                item("wrcon").doClick();
            } finally {
                System.setOut(out);
            }
            assertTrue(buf.toString(), buf.toString().contains(table));

            // Edit > Select All, then Copy (enabled only with a selection)
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("old"), null);
            // The clipboard was preset to "old" so that the later equality proves Copy replaced
            // it; Copy stays disabled while nothing is selected.
            assertFalse(item("copy").isEnabled());
            item("selall").doClick();
            assertEquals(table, area.getSelectedText());
            assertTrue(item("copy").isEnabled());
            item("copy").doClick();
            assertEquals(table, clipboardText());

            // the popup menu does the same on the text area it was opened on
            area.select(0, 0);
            // Clearing the selection with select(0, 0) disables the menu's Copy again.
            assertFalse(item("copy").isEnabled());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("old"), null);
            // The popup's Copy is disabled too until its own Select All has selected the table.
            JPopupMenu popup = openPopup(area);
            assertFalse(find(popup, JMenuItem.class, "popupcopy").isEnabled());
            find(popup, JMenuItem.class, "popupselall").doClick();
            assertEquals(table, area.getSelectedText());
            // A fresh popup is opened again, and its Copy item is looked up in the newly returned
            // menu.
            popup = openPopup(area);
            JMenuItem popupCopy = find(popup, JMenuItem.class, "popupcopy");
            assertTrue(popupCopy.isEnabled());
            popupCopy.doClick();
            // The popup is hidden by hand after the copy, before the clipboard is checked.
            popup.setVisible(false);
            assertEquals(table, clipboardText());

            // Edit > Copy takes the selection of the top text area too
            ResultView top = display.createResultView("Top", null);
            // A second view with only a top text area; select(0, 3) on "top text" selects "top",
            // which Edit > Copy must place on the clipboard.
            top.setTopTextArea("top text");
            top.setMenu();
            top.build();
            allAreas(top).get(0).select(0, 3);
            find(top.getJMenuBar(), JMenuItem.class, "copy").doClick();
            assertEquals("top", clipboardText());
            top.dispose();

            // File > Close
            item("close").doClick();
            // Close both hides and disposes the window: it is neither showing nor displayable
            // afterwards.
            assertFalse(view.isShowing());
            assertFalse(view.isDisplayable());
        });
    }

    /**
     * Collects every JTextArea in pre-order, including nested ones such as the viewer's caption
     * cells. Unlike find, it does not descend into JMenu popups.
     */
    private static List<JTextArea> allAreas(Component c) {
        List<JTextArea> list = new ArrayList<JTextArea>();
        if (c instanceof JTextArea) list.add((JTextArea) c);
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) list.addAll(allAreas(child));
        return list;
    }

    /** A chart module answering the ResultView's requests. */
    private static class Chart extends MarvinModule {
        /**
         * Legend molecules returned for getLegendMols; added and removed record each listener the
         * view registers or unregisters.
         */
        final Molecule[] mols;
        final List<Object> added = new ArrayList<Object>(), removed = new ArrayList<Object>();
        Chart(Molecule... mols) { this.mols = mols; }

        /**
         * Dispatches on the request name in args[0]. For getSeries, the item string after its
         * first character is parsed, so "s1" gives series 1.
         */
        public Object modfunc(Object[] args) {
            String req = (String) args[0];
            if (req.equals("addItemListener")) added.add(args[1]);
            else if (req.equals("removeItemListener")) removed.add(args[1]);
            else if (req.equals("getLegendMols")) return mols;
            else if (req.equals("getLegendTexts")) return new String[] {"series 0", "series 1"};
            else if (req.equals("getChartComponent")) return new JPanel();
            else if (req.equals("getSeries")) return Integer.valueOf(Integer.parseInt(((String) args[1]).substring(1)));
            // Listener requests and unknown requests answer null.
            return null;
        }
    }

    @Test
    public void chartItemEventsSwitchViewerToLegendMoleculeAndBack() throws Exception {
        edt(() -> {
            CalculatorPluginDisplay display = new CalculatorPluginDisplay();
            display.setPlugin(new ChargePlugin());
            Molecule mol = MolImporter.importMol("CCO");
            Chart chart = new Chart(MolImporter.importMol("C"), MolImporter.importMol("CN"));

            view = display.createResultView("Chart", null);
            view.setTopMolViewer(mol, "ethanol");
            view.setBottomTextArea("a\t1");
            // The chart is set before build, which is when the view lays it out.
            view.setChart(chart);
            view.setMenu();
            view.build();
            // With a chart, menu 1 has three items.
            assertEquals(3, view.getJMenuBar().getMenu(1).getItemCount()); // Copy, Select All, Copy Chart Image
            view.setVisible(true);
            // Making the window visible registers the view as a chart item listener exactly once.
            assertEquals(List.of(view), chart.added);
            ViewPanel viewer = find(view, ViewPanel.class, null);
            assertSame(mol, viewer.getM(0));

            JCheckBox src = new JCheckBox();
            // Selecting item "s1" maps to series 1, so the viewer switches to legend molecule 1
            // and its caption becomes "series 1".
            view.itemStateChanged(new ItemEvent(src, ItemEvent.ITEM_STATE_CHANGED, "s1", ItemEvent.SELECTED));
            assertSame(chart.mols[1], viewer.getM(0));
            assertTrue(allAreas(viewer).stream().anyMatch(a -> "series 1".equals(a.getText())));
            view.itemStateChanged(new ItemEvent(src, ItemEvent.ITEM_STATE_CHANGED, "s0", ItemEvent.SELECTED));
            assertSame(chart.mols[0], viewer.getM(0));
            // Deselecting puts back the original molecule and its "ethanol" caption.
            view.itemStateChanged(new ItemEvent(src, ItemEvent.ITEM_STATE_CHANGED, "s0", ItemEvent.DESELECTED));
            assertSame(mol, viewer.getM(0));
            assertTrue(allAreas(viewer).stream().anyMatch(a -> "ethanol".equals(a.getText())));

            item("close").doClick();
            // Closing unregisters the same listener that was added.
            assertEquals(List.of(view), chart.removed);
            assertFalse(view.isDisplayable());

            // a top text area gives way to the viewer of the series and comes back on reset
            ResultView text = display.createResultView("Text", null);
            // Only a top text area is set, so no ViewPanel exists until a series is selected.
            text.setTopTextArea("table");
            text.setChart(chart);
            text.build();
            assertNull(find(text, ViewPanel.class, null));
            text.itemStateChanged(new ItemEvent(src, ItemEvent.ITEM_STATE_CHANGED, "s1", ItemEvent.SELECTED));
            assertSame(chart.mols[1], find(text, ViewPanel.class, null).getM(0));
            text.itemStateChanged(new ItemEvent(src, ItemEvent.ITEM_STATE_CHANGED, "s1", ItemEvent.DESELECTED));
            // After deselection the viewer is gone, and the first text area again holds "table".
            assertNull(find(text, ViewPanel.class, null));
            assertEquals("table", allAreas(text).get(0).getText());
            text.dispose();

            // with no top component the series are shown in a viewer of their own
            ResultView bottom = display.createResultView("Bottom", null);
            // With no top component, build already shows the viewer with legend molecule 0.
            bottom.setBottomTextArea("a\t1");
            bottom.setChart(chart);
            bottom.build();
            assertSame(chart.mols[0], find(bottom, ViewPanel.class, null).getM(0));
            bottom.dispose();
        });
    }
}
