/*
 * Builds ParameterPanels from an XML description with ParameterPanelCreator and checks the values
 * they report, their layout, their dependency rules and the messages for malformed XML. It also
 * drives the OptionsPane dialog around such a panel. create parses on the event thread, optionally
 * seeded with Properties; params reads values back through getParameters; item looks up a panel
 * item by type and key. Dialog buttons are located by their text with DialogWatcher.find, and a
 * DialogWatcher captures the error dialog of a failed OK. The XML constant is shared by the first
 * two tests.
 */
package beldetia.marvin.plugin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static beldetia.marvin.DialogWatcher.find;

import beldetia.marvin.DialogWatcher;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ParameterPanelCreatorTest {

    /**
     * Two tabs hold keyed inputs, an HTML label, a separator and several choice lists. count has
     * the range [1,10] and the default 3; mode defaults to exact; unit takes its choices from
     * units(); parts defaults to a and c; and depth depends on mode being "exact". The markup-like
     * text inside the XML comment yields no item, since no "old" key appears in any expected
     * result.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!-- 1 > 0, <Text Key=\"old\"/> dropped -->\n<Parameters>\n"
        + " <Tab Title=\"Main\" Tooltip=\"main settings\"><Group Title=\"Basic\">\n"
        + "  <Text Key=\"name\" Label=\"Name\" Value=\"abc\"/>\n"
        + "  <Number Key=\"count\" Label=\"Count\" Type=\"int\" Range=\"[1,10]\" Value=\"3\"/>\n"
        + "  <Boolean Key=\"flag\" Label=\"Flag\" Value=\"true\"/>\n"
        + "  <Label Text=\"&lt;html&gt;&lt;i&gt;See&lt;/i&gt; A &amp; B&lt;/html&gt;\"/>\n"
        + "  <Separator/>\n"
        + "  <Precision Key=\"precision\" Label=\"Decimals\" Value=\"2\"/>\n"
        + "  <ColorPalette Key=\"palette\" Label=\"Palette\" Value=\"Rainbow\"/>\n"
        + " </Group></Tab>\n"
        + " <Tab Title=\"Selections\"><Group Title=\"Choices\">\n"
        + "  <SingleSelection Key=\"mode\" Label=\"Mode\">\n"
        + "   <Choice Value=\"fast\" Text=\"Fast\"/><Choice Value=\"exact\" Text=\"Exact\" Selected=\"true\"/>\n"
        + "  </SingleSelection>\n"
        + "  <SingleSelection Key=\"unit\" Label=\"Unit\""
        + " ChoiceListReaderJavaMethod=\"beldetia.marvin.plugin.gui.ParameterPanelCreatorTest.units\"/>\n"
        + "  <MultipleSelection Key=\"parts\" Label=\"Parts\">\n"
        + "   <Choice Value=\"a\" Text=\"A\" Selected=\"true\"/><Choice Value=\"b\" Text=\"B\"/>"
        + "<Choice Value=\"c\" Text=\"C\" Selected=\"true\"/>\n"
        + "  </MultipleSelection>\n"
        + "  <RadioButtonGroup Key=\"side\" Title=\"Side\">\n"
        + "   <Choice Value=\"left\" Text=\"Left\"/><Choice Value=\"right\" Text=\"Right\" Selected=\"true\"/>\n"
        + "  </RadioButtonGroup>\n"
        + "  <Number Key=\"depth\" Label=\"Depth\" Value=\"2.5\">\n"
        + "   <Dependencies><Item Key=\"mode\" Range=\"exact\"/></Dependencies>\n"
        + "  </Number>\n"
        + " </Group></Tab>\n</Parameters>\n";

    /** Choice list for the ChoiceListReaderJavaMethod of the "unit" selection. */
    public static String[] units() {
        // Reached by name through the ChoiceListReaderJavaMethod attribute, so it must remain
        // public, static and argument-free; the tests expect "pm" as the second choice.
        return new String[] {"nm", "pm"};
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Only Exceptions are caught here, and a checked exception is rethrown unchanged, so a
     * PluginException from createPanel reaches the caller with its own type, which the
     * malformed-XML test relies on. Errors are not caught, so they escape the runnable into
     * invokeAndWait.
     */
    private static void edt(Step step) throws Exception {
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception ex) {
                error[0] = ex;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
    }

    /**
     * Parses the XML as UTF-8 through a PositionedInputStream under the name "test". props
     * supplies initial values, and null means none.
     */
    private static ParameterPanel create(String xml, Properties props) throws Exception {
        ParameterPanel[] panel = new ParameterPanel[1];
        edt(() -> panel[0] = (ParameterPanel) new ParameterPanelCreator().createPanel("test", null,
            new PositionedInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), props));
        return panel[0];
    }

    /**
     * Returns the first item in panel.items with the given type and key, where a null key matches
     * any. When none matches, the AssertionError names what was sought, so the test fails with
     * that name.
     */
    private static ParameterItem item(ParameterPanel panel, Class<?> type, String key) {
        for (ParameterItem it : panel.items) {
            if (type.isInstance(it) && (key == null || key.equals(it.getKey()))) {
                return it;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + key);
    }

    /**
     * A fresh Properties object holds only what getParameters reports, so keys missing from it,
     * such as a disabled item's, show up as absent.
     */
    private static Properties params(ParameterPanel panel) {
        Properties p = new Properties();
        panel.getParameters(p);
        return p;
    }

    /**
     * Arguments are taken as key, value pairs; an odd count would index past the end.
     */
    private static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    /**
     * These are the values expected right after creating the first test's panel. name comes from
     * the XML because the given value was empty; unit falls back to "nm", the first method choice;
     * side falls back to "right", the XML's Selected choice. parts uses the multiple-selection
     * format, with each value wrapped in commas.
     */
    private static Properties initialValues() {
        return props("name", "abc", "count", "7", "flag", "false", "precision", "2", "palette", "Rainbow",
            "mode", "fast", "unit", "nm", "parts", ",b,c,", "side", "right");
    }

    /** Full dialog: initial values, failed and successful OK, Cancel and Restore Defaults. */
    @Test
    public void optionsDialogVerifiesSavesCancelsAndRestoresDefaults() throws Exception {
        // an empty property value falls back to the XML value; non-empty ones win
        ParameterPanel panel = create(XML, props("name", "", "count", "7", "flag", "false",
            "mode", "fast", "parts", ",b,c,", "depth", "x"));
        // depth is disabled (mode is not "exact"), so neither reported nor verified;
        // Label and Separator have no key
        assertEquals(initialValues(), params(panel));

        // Collects the ActionEvents that OptionsPane sends to its listener when OK succeeds.
        List<ActionEvent> events = new ArrayList<>();
        OptionsPane[] pane = new OptionsPane[1];
        edt(() -> {
            // Key "key" determines the command the listener receives, expected to be "plugin_key".
            pane[0] = new OptionsPane("key", "Title", panel, events::add);
            pane[0].setVisible(true);
        });
        // Buttons are found by their text; OK is also expected to be the root pane's default
        // button.
        AbstractButton ok = find(pane[0], AbstractButton.class, "OK");
        AbstractButton cancel = find(pane[0], AbstractButton.class, "Cancel");
        AbstractButton restore = find(pane[0], AbstractButton.class, "Restore Defaults");
        assertNotNull(cancel);
        assertNotNull(restore);
        assertSame(pane[0].getRootPane().getDefaultButton(), ok);

        // count is looked up as a NumberItem and cast to TextItem to reach its text field.
        TextItem count = (TextItem) item(panel, NumberItem.class, "count");
        MultipleSelectionItem parts = (MultipleSelectionItem) item(panel, MultipleSelectionItem.class, "parts");
        // With 11 outside [1,10] and no part selected, OK shows a single error that joins both
        // problems with a newline, and the listener is not called.
        try (DialogWatcher watcher = new DialogWatcher()) {
            edt(() -> {
                count.textfield.setText("11");
                parts.checkList.setSelectedIndices(new int[0]);
                ok.doClick();
            });
            assertEquals(Arrays.asList("Error: Count: value out of range [1,10] : 11\nParts: no selection"),
                watcher.awaitMessages(1));
        }
        assertTrue("listener reached despite invalid values", events.isEmpty());

        // Count 8 and indices 0 and 1 (values a and b) are valid, so OK fires once and then
        // disables itself. The panel then reports count 8 and parts ",a,b,".
        edt(() -> {
            count.textfield.setText("8");
            parts.checkList.setSelectedIndices(new int[] {0, 1});
            ok.doClick();
        });
        assertEquals(1, events.size());
        assertEquals("plugin_key", events.get(0).getActionCommand());
        assertTrue(events.get(0).getSource() instanceof MAction);
        assertFalse(ok.isEnabled());
        Properties saved = initialValues();
        saved.setProperty("count", "8");
        saved.setProperty("parts", ",a,b,");
        assertEquals(saved, params(panel));

        // the host enables the dialog again after the run
        edt(() -> {
            // setActionsEnabled(true) re-enables the dialog. The edits to 5 and to part a alone
            // are then cancelled, so the panel keeps the saved values and the dialog is hidden.
            pane[0].setActionsEnabled(true);
            count.textfield.setText("5");
            parts.checkList.setSelectedIndices(new int[] {0});
            cancel.doClick();
        });
        assertEquals(saved, params(panel));
        assertFalse(pane[0].isVisible());

        // Restore Defaults returns every item to its XML value. Because mode becomes exact again,
        // depth is re-enabled and reported as 2.5.
        edt(() -> restore.doClick());
        Properties defaults = props("name", "abc", "count", "3", "flag", "true", "precision", "2",
            "palette", "Rainbow", "mode", "exact", "unit", "nm", "parts", ",a,c,", "side", "right",
            "depth", "2.5");
        assertEquals(defaults, params(panel));
        edt(() -> pane[0].dispose());
    }

    /** Layout and item rules: tabs, html label, radio caption, method choices, dependencies. */
    @Test
    public void itemsFollowTheirXmlRules() throws Exception {
        // With null props, every item starts from its XML value.
        ParameterPanel panel = create(XML, null);
        JTabbedPane tabs = find(panel, JTabbedPane.class, null);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Selections", tabs.getTitleAt(1));

        LabelItem label = (LabelItem) item(panel, LabelItem.class, null);
        // The XML entities decode to HTML, which is rendered by a JEditorPane inside the label's
        // first component.
        assertEquals("<html><i>See</i> A & B</html>", label.getValue());
        assertNotNull("html label not rendered as html", find(label.getComponents()[0], JEditorPane.class, null));

        ParameterItem radio = item(panel, RadioButtonGroupItem.class, "side");
        // The radio item's first component is its title label; the second holds buttons named
        // after their choice texts.
        assertEquals("Side", ((JLabel) radio.getComponents()[0]).getText());
        assertTrue(find(radio.getComponents()[1], JRadioButton.class, "Right").isSelected());

        SingleSelectionItem unit = (SingleSelectionItem) item(panel, SingleSelectionItem.class, "unit");
        // The two choices come from units().
        assertEquals(2, unit.combo.getItemCount());
        assertEquals("pm", unit.combo.getItemAt(1));
        assertTrue(unit.combo.isEnabled());

        SingleSelectionItem mode = (SingleSelectionItem) item(panel, SingleSelectionItem.class, "mode");
        TextItem depth = (TextItem) item(panel, NumberItem.class, "depth");
        assertTrue(depth.isEnabled());
        assertEquals("2.5", params(panel).getProperty("depth"));
        // Index 0 selects "fast", which disables depth and its text field and drops depth from the
        // parameters; index 1, "exact", restores all three.
        edt(() -> mode.combo.setSelectedIndex(0));
        assertFalse(depth.isEnabled());
        assertFalse(depth.textfield.isEnabled());
        assertFalse(params(panel).containsKey("depth"));
        edt(() -> mode.combo.setSelectedIndex(1));
        assertTrue(depth.isEnabled());
        assertTrue(depth.textfield.isEnabled());
        assertEquals("2.5", params(panel).getProperty("depth"));

        // a radio group without a Selected choice of its own selects its first choice
        ParameterPanel radios = create("<Parameters><RadioButtonGroup Key=\"a\" Title=\"A\">"
            + "<Choice Value=\"x\" Text=\"X\" Selected=\"true\"/></RadioButtonGroup>"
            + "<RadioButtonGroup Key=\"b\" Title=\"B\"><Choice Value=\"y\" Text=\"Y\"/><Choice Value=\"z\" Text=\"Z\"/>"
            + "</RadioButtonGroup></Parameters>", null);
        // Group a keeps its own Selected choice x; group b has none, so it falls back to its first
        // choice y.
        assertEquals(props("a", "x", "b", "y"), params(radios));

        // an explicit item list beside tabs: the items of both are collected
        ParameterPanel[] mixed = new ParameterPanel[1];
        // Built directly through the constructor: both the tab's group items and the extra item
        // list are reported.
        edt(() -> {
            ParameterGroup group = new ParameterGroup(null, null);
            group.setItems(new ParameterItem[] {new BooleanItem("t", "T", null, true, true)});
            ParameterTab tab = new ParameterTab("Tab", null);
            tab.setGroups(new ParameterGroup[] {group});
            mixed[0] = new ParameterPanel(null, new ParameterTab[] {tab}, new ParameterItem[] {new BooleanItem("e", "E", null, false, false)});
        });
        assertEquals(props("e", "false", "t", "true"), params(mixed[0]));
    }

    /** Malformed descriptions fail with a PluginException naming the problem. */
    @Test
    public void malformedXmlIsRejectedWithTheProblemNamed() throws Exception {
        // Each fragment is wrapped in a Parameters element and paired with the exact
        // PluginException message expected. The last fragment leaves an attribute quote unclosed,
        // so the input ends early.
        String[][] cases = {
            {"<Number Label=\"N\" Value=\"1\"/>", "Key attribute is mandatory for element: Number"},
            {"<SingleSelection Key=\"s\"><Choice Text=\"A\"/></SingleSelection>",
                "Value attribute is mandatory for element: Choice"},
            {"<Text Key=\"t\"/><Item Key=\"t\" Range=\"x\"/>",
                "Dependency items should be subnodes of item elements: Item"},
            {"<MultipleSelection Key=\"m\"/>", "Selection element should have Item subnodes: MultipleSelection"},
            {"<Text Key=\"t\" Value=\"1/>", "Unexpected end of XML data"},
        };
        // fail throws an AssertionError, which the PluginException catch does not swallow, so an
        // accepted fragment fails the test.
        for (String[] c : cases) {
            try {
                create("<Parameters>" + c[0] + "</Parameters>", null);
                fail("accepted: " + c[0]);
            } catch (PluginException ex) {
                // The fragment serves as the assertion message, naming the case that produced a
                // wrong error text.
                assertEquals(c[0], c[1], ex.getMessage());
            }
        }
    }
}
