/*
 * Collects the results of calculator plugin runs, one molecule per run, and turns them into a
 * Swing component for display. After each successful run, store() appends the plugin's result
 * molecule. In MarvinSpace mode, selected by the "mspace" parameter, it also appends one list of
 * per-atom values for that molecule. pop() discards the last entry when a run fails, and clear()
 * empties everything. getResultComponent() then builds either a grid ViewPanel of the stored
 * molecules with property labels, or a MarvinSpace dialog loaded by reflection. The parameter
 * panel is created lazily, and its enclosing window becomes the parent of result windows.
 */
package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * This class is intended to display the results of a calculation. <br><br>
 *
 * The tasks typically performed by this class are the followings:<br>
 * - Get and store the results of the calculator plugins given to it.<br>
 * - Build GUIs which display the results.<br>
 *
 */
public class CalculatorPluginDisplay {

    /**
     * Width and height of each molecule cell; the value is written twice into the view panel's
     * "param" string.
     */
    protected final static int CELLSIZE = 380;
    /**
     * Label kinds for createViewPanel: NONE shows no text, LABEL uses setL, TEXT uses setT, and
     * HTML uses setT after superscript conversion.
     */
    protected final static int NONE = 0;
    protected final static int LABEL = 1;
    protected final static int TEXT = 2;
    protected final static int HTML = 3;

    /**
     * Used by StringUtil.convertToMultiLine to wrap long property values at these characters so
     * that no line exceeds MAX_LINE_LENGTH.
     */
    protected final static String WORD_SEPARATORS = "- ";
    protected final static int MAX_LINE_LENGTH = 50;

    private CalculatorPlugin plugin = null;
    protected Component parent = null;
    protected String title = null;

    protected int icell = 0;

    /**
     * Set from the "mspace" parameter, and reset to false when the space classes cannot be loaded,
     * so later displays fall back to the plain view panel.
     */
    protected boolean displayInMarvinSpace = false;

    private ParameterPanelHandler parameterPanel = null;

    /**
     * Both lists are created together when the first result molecule is stored. resultValues only
     * receives entries in space mode, and then it holds one list per stored molecule.
     */
    protected ArrayList resultMolList = null;
    protected ArrayList resultValues = null;

    /**
     * When non-null, the fused result molecules are wrapped in an RxnMolecule with this arrow; pop
     * and clear reset it.
     */
    protected DPoint3[] reactionArrow = null;

    public synchronized void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    protected final CalculatorPlugin getPlugin() {
        return plugin;
    }

    public final synchronized void setParent(final Component parent) {
        this.parent = parent;
    }

    final synchronized Component getParentComponent() {
        return parent;
    }

    public final synchronized void setCellIndex(int icell) {
        this.icell = icell;
    }

    /**
     * Only the "mspace" key is read, and an absent key keeps the current mode. Boolean.valueOf
     * gives true only for "true", ignoring case, so any other value turns space mode off.
     */
    public void setParameters(Properties properties) {
        if (properties.get("mspace") != null) {
            displayInMarvinSpace = Boolean.valueOf((String)properties.get("mspace")).booleanValue();
        }
    }

    public synchronized void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setReactionArrow(DPoint3[] reactionArrow) {
        this.reactionArrow = reactionArrow;
    }

    /**
     * Returns no monitor; the manager hands this value straight to the plugin.
     */
    public MProgressMonitor getProgressMonitor(final Component parent) {
        return null;
    }

    /**
     * Builds the panel on first request only; the method is synchronized so that concurrent
     * callers share a single panel.
     */
    public final synchronized ParameterPanelHandler getParameterPanel() throws PluginException {
        if (parameterPanel == null)
            parameterPanel = createParameterPanel();
        return parameterPanel;
    }

    void setParameterPanel(ParameterPanelHandler parameterPanel) {
        this.parameterPanel = parameterPanel;
    }

    protected ParameterPanelHandler createParameterPanel() throws PluginException {
        return PluginFactory.createDefaultParameterPanel(plugin.getClass(), plugin.getClass().getName(), parent);
    }

    /**
     * Indicates that this display is able to handle more than one results from
     * a plugin.
     */
    public boolean isMultipleDisplay() {
        return true;
    }

    /**
     * Undoes the last store after a failed run. Each list is shortened independently, so in view
     * mode only resultMolList loses an entry.
     */
    public void pop() {
        if (resultMolList != null && resultMolList.size() > 0)
            resultMolList.remove(resultMolList.size() - 1);
        if (resultValues != null && resultValues.size() > 0)
            resultValues.remove(resultValues.size() - 1);
        reactionArrow = null;
    }

    public void clear() {
        if (resultMolList != null)
            resultMolList.clear();
        if (resultValues != null)
            resultValues.clear();
        reactionArrow = null;
    }

    /**
     * Call after a successful plugin run. A run that yields no result molecule stores nothing, and
     * atom values are collected only in space mode.
     */
    public void store() throws PluginException {
        final Molecule resultMolecule = plugin.getResultMolecule();

        if (resultMolecule != null) {
            if (resultMolList == null) {
                resultMolList = new ArrayList();
                resultValues = new ArrayList();
            }
            resultMolList.add(resultMolecule);
        }

        if (!displayInMarvinSpace || resultMolecule == null)
            return;

        addAtomResultValues(resultMolecule);
    }

    /**
     * Produces one Float per atom for the first result type whose domain is ATOM; results that are
     * not numbers become 0.
     */
    private void addAtomResultValues(Molecule mol) throws PluginException {
        final Object[] resultTypes = plugin.getResultTypes();
        for (int itype = 0; itype < resultTypes.length; itype++) {
            // only the first atomic result type is collected: one value list per molecule
            if (plugin.getResultDomain(resultTypes[itype]) != CalculatorPlugin.ATOM)
                continue;

            final int atomCount = mol.getAtomCount();
            ArrayList atomicresults = new ArrayList();
            // Without implicit hydrogens, the plugin's atom indices match the molecule's atoms one
            // to one.
            if (mol.getImplicitHcount() == 0) {
                for (int iatom = 0; iatom < atomCount; iatom++) {
                    final Object v = plugin.getResult(resultTypes[itype], iatom);
                    if (v instanceof Number)
                        atomicresults.add(new Float(((Number)v).floatValue()));
                    else
                        atomicresults.add(new Float(0));
                }
                resultValues.add(atomicresults);
                return;
            }

            // A clone is hydrogenized so that every implicit hydrogen becomes a real atom that can
            // carry its own value, while the stored molecule stays unchanged.
            Molecule hydrogenizedMol = mol.cloneMolecule();
            hydrogenizedMol.hydrogenize(true);
            final int hydrogenizedAtomCount = hydrogenizedMol.getAtomCount();
            for (int iatom = 0; iatom < hydrogenizedAtomCount; iatom++) {
                // Atoms within both the original and the plugin atom counts, and every
                // non-hydrogen, take the plugin's own result; only added hydrogens fall to the
                // else branch.
                if ((iatom < atomCount && iatom < plugin.getAtomCount()) || hydrogenizedMol.getAtom(iatom).getAtno() != 1) {
                    final Object v = plugin.getResult(resultTypes[itype], iatom);
                    if (v instanceof Number)
                        atomicresults.add(new Float(((Number)v).floatValue()));
                    else
                        atomicresults.add(new Float(0));
                } else {
                    // added hydrogen: share the implicit H result of its heavy atom
                    int ndx = hydrogenizedMol.indexOf(hydrogenizedMol.getAtom(iatom).getLigand(0));
                    Object hresult = getHResult(ndx);
                    if (hresult instanceof Number) {
                        // The heavy atom's hydrogen result is split evenly. For example, an
                        // "implh" value of 0.6 on an atom with two implicit and one explicit
                        // hydrogen gives 0.2 per hydrogen.
                        final double hydrogenResult = ((Number)hresult).doubleValue() / (mol.getAtom(ndx).getImplicitHcount() + mol.getAtom(ndx).getExplicitHcount());
                        atomicresults.add(new Float(hydrogenResult));
                    } else
                        atomicresults.add(new Float(0));
                }
            }

            resultValues.add(atomicresults);
            return;
        }
        // no atomic result type: an empty list keeps one list per molecule
        resultValues.add(new ArrayList());
    }

    /**
     * Reads the "implh" result type for the given atom; addAtomResultValues divides this value
     * among that atom's hydrogens.
     */
    protected Object getHResult(int atomIndex) throws PluginException {
        return plugin.getResult("implh", atomIndex);
    }

    /**
     * Returns null when nothing has been stored, so the manager shows no result dialog.
     */
    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty())
            return null;
        final Molecule[] resultMols = new Molecule[resultMolList.size()];
        resultMolList.toArray(resultMols);
        if (displayInMarvinSpace)
            return createSpacePanel(resultMols);
        else
            return createViewPanel(resultMols);
    }

    /**
     * Walks up from the parameter panel to its window. A Dialog owner is used when found;
     * otherwise the Frame constructor receives the window, or null if none exists.
     */
    protected ResultView createResultView(String title, MolPanel molPanel) throws PluginException {
        Component parent = getParameterPanel().getComponent();
        while (parent != null && !(parent instanceof Window))
            parent = parent.getParent();


        ResultView res;

        if (parent instanceof Dialog)
            res = new ResultView((Dialog)parent, title, molPanel);
        else
            res = new ResultView((Frame)parent, title, molPanel);

        res.setLocationRelativeTo(parent);

        return res;

    }

    /**
     * Loads the molecule frame through MarvinModule with a constructor that matches the owner
     * window type. Any failure, including a parent that is not a MolPanel, yields null.
     */
    protected CallbackIface createMolsFrame() throws PluginException {
        Component parent = getParameterPanel().getComponent();
        while (parent != null && !(parent instanceof Window))
            parent = parent.getParent();

        try {
            if (parent instanceof Dialog) {
                return (CallbackIface)(MarvinModule.load("view.swing.MolsFrame",
                                                         new Class[] {Dialog.class},
                                                         new Object[] {parent},
                                                         (MolPanel)this.parent));
            } else {
                return (CallbackIface)(MarvinModule.load("view.swing.MolsFrame",
                                                         new Class[] {Frame.class},
                                                         new Object[] {parent},
                                                         (MolPanel)this.parent));
            }
        } catch (final Throwable th) {
            return null;
        }
    }

    /**
     * An error message takes precedence over a warning, and an empty result from both gives no
     * component. The plugin must return non-null strings here.
     */
    public Component getErrorComponent() throws PluginException {
        String message = plugin.getErrorMessage();
        if (message.length() == 0)
            message = plugin.getWarningMessage();
        if (message.length() == 0)
            return null;
        else
            return new JOptionPane(message, JOptionPane.WARNING_MESSAGE);
    }

    public String getRemark() throws PluginException {
        return plugin.getRemark();
    }

    /**
     * If any molecule carries properties, each molecule gets its own labelled cell. HTML labels
     * are used when the first such molecule's text has superscripts. Otherwise, all molecules are
     * fused into a single unlabelled cell.
     */
    protected ViewPanel createViewPanel(Molecule[] mols) throws PluginException {
        if (mols == null || mols.length == 0)
            return null;

        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            if (mol.getPropertyCount() > 0) {
                // With maxRows 1 and one column, three molecules give three rows with one visible,
                // so the grid scrolls.
                return createViewPanel(mols, 1, 1, CELLSIZE, NameConverter.containsSuperscript(getPropertyText(mol)) ? HTML : TEXT);
            }
        }

        // Clones are fused so that the stored result molecules are not modified.
        Molecule mol = mols[0].cloneMoleculeWithDocument();

        for (int i = 1; i < mols.length; i++)
            mol.fuse(mols[i].cloneMoleculeWithDocument());

        if (reactionArrow != null) {
            RxnMolecule rxc = new RxnMolecule();
            rxc.setDim(mol.getDim());
            rxc.setReactionArrow(reactionArrow);
            rxc.fuse(mol);
            mol = rxc;
        }

        return createViewPanel(new Molecule[] {mol}, 1, 1, CELLSIZE, NONE);

    }

    /**
     * Builds a grid with columnCount columns, showing at most maxRows rows at once, and loads one
     * molecule per cell with an optional text of the chosen labelType.
     */
    protected ViewPanel createViewPanel(final Molecule[] mols, final int maxRows, final int columnCount, final int cellSize, int labelType) {
        if (mols == null || mols.length == 0)
            return null;
        // The first molecule's dimension decides the look for every cell: 3D gives a black
        // ball-and-stick view, and anything else gives a white wireframe.
        final int dim = mols[0].getDim();
        final Color bgcolor = dim == 3 ? Color.black : Color.white;
        final String bgcolorstr = dim == 3 ? "#000000" : "#ffffff";
        final String rendering = dim == 3 ? "ballstick" : "wireframe";
        // Ceiling division; for example, 5 molecules in 2 columns give (5 + 1) / 2 = 3 rows.
        int rowCount = (mols.length + (columnCount - 1)) / columnCount;
        int usedRows = Math.min(maxRows, rowCount);
        final ViewPanel viewPanel = new ViewPanel(null, dim, null);
        Properties properties = new Properties();
        properties.put("rendering", rendering);
        properties.put("extrabonds", "arom,wedge");
        properties.put("molbg", bgcolorstr);
        properties.put("viewmolbg2d", bgcolorstr);
        properties.put("viewmolbg3d", bgcolorstr);
        properties.put("rows", rowCount + "");
        properties.put("cols", columnCount + "");
        properties.put("visibleCols", columnCount + "");
        // A plugin pH forces a plain label even when no property text was requested, so the pH is
        // always shown.
        if (!Double.isNaN(plugin.getpH()) && labelType == NONE)
            labelType = LABEL;

        final String layout;
        final String param;
        // Rows beyond the visible count need a different layout and an explicit visibleRows;
        // otherwise every row is shown and visibleRows stays unset.
        if (rowCount > usedRows) {
            switch (labelType) {
                case LABEL:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":L:12b";
                    break;
                case TEXT:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":T:12b";
                    break;
                case HTML:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":T:12b:0";
                    break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + cellSize + ":" + cellSize;
            }
            properties.put("visibleRows", usedRows + "");
        } else {
            switch (labelType) {
                case LABEL:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":L:12b";
                    break;
                case TEXT:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:h:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":T:12b";
                    break;
                case HTML:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":T:12b:0";
                    break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + cellSize + ":" + cellSize;
            }
        }

        properties.put("layout", layout);
        properties.put("param", param);
        viewPanel.setProperties(properties);
        viewPanel.setBorderWidth(1);
        // Plain labels get a grey panel background; the other kinds use the molecule background
        // colour.
        if (labelType == LABEL)
            viewPanel.setBackground(new Color(0xcccccc));
        else
            viewPanel.setBackground(bgcolor);
        viewPanel.setMolbg(bgcolor);
        viewPanel.setEditable(0);
        viewPanel.setDetachable(false);

        for (int molindex = 0; molindex < mols.length; molindex++) {
            final Molecule mol = mols[molindex];
            if (labelType != NONE) {
                // create label
                String text = getPropertyText(mol);
                text = appendpHText(text);
                // Without property text or pH the cell gets no label, but the molecule is still
                // loaded.
                if (text != null) {
                    switch (labelType) {
                        case LABEL: {
                            viewPanel.setL(molindex, text);
                            break;
                        }
                        case TEXT: {
                            viewPanel.setT(molindex, text);
                            break;
                        }
                        case HTML: {
                            viewPanel.setT(molindex, NameConverter.convertToSuperscriptedString(text));
                            break;
                        }
                    }
                }
            }
            viewPanel.molLoaded(new Molecule[] { mol }, molindex);

        }

        return viewPanel;

    }

    /**
     * Builds one line per property key that the plugin recognises, in the form "type = value", or
     * just "type" when the value is empty. Keys without a type string are skipped, and the method
     * returns null if none match.
     */
    protected String getPropertyText(final Molecule mol) {
        String labeltext = null;
        final String[] keys = mol.properties().getKeys();

        for (int j = 0; j < keys.length; j++) {
            final String name = keys[j];
            final String text = plugin.getTypeString(name);
            if (text == null)
                continue;
            final String value = StringUtil.convertToMultiLine(mol.getProperty(name), WORD_SEPARATORS, MAX_LINE_LENGTH);
            // Lines are joined with newlines; for example, two matching keys give "A = 1.2\nB =
            // 3".
            labeltext = ((labeltext == null) ? "" : labeltext + "\n") + text;
            if (value.length() > 0)
                labeltext += " = " + value;
        }
        return labeltext;
    }

    /**
     * Leaves the text unchanged when the plugin has no pH (NaN). Otherwise it appends a pH line,
     * or returns " pH = …" alone when there is no text; for example, "logP = 1.2" becomes "logP =
     * 1.2\n at pH 7.4".
     */
    protected String appendpHText(String labeltext) {
        final double pH = plugin.getpH();
        if (Double.isNaN(pH))
            return labeltext;
        String strpH = plugin.format(pH);
        if (labeltext == null)
            labeltext = " pH = " + strpH;
        else
            labeltext += "\n at pH " + strpH;
        return labeltext;
    }

    protected boolean isMSpaceDisplayLabelOnlyOnHeavyAtoms() {
        return false;
    }

    /**
     * Formats each value through the plugin's formatter with the fixed argument 3.
     */
    public final String[] getLabels(double[] values) {
        final String[] labels = new String[values.length];
        for (int rowi = 0; rowi < values.length; rowi++)
            labels[rowi] = plugin.format(values[rowi], 3);
        return labels;
    }

    /**
     * The header's first character separates the column headings; there must be at least one
     * heading, one row label, and enough values in every column for all rows.
     */
    protected final String getTableText(final String header, final String[] rowlabels, final double[][] columnValues) {
        final StringBuffer textbuffer = new StringBuffer();
        final StringTokenizer stok = new StringTokenizer(header, String.valueOf(header.charAt(0)));
        // Pass -1 writes the first heading using the width of rowlabels[0]. Each later pass writes
        // one heading sized to the formatted first value of its column.
        for (int rowndx = -1; rowndx < columnValues.length && stok.hasMoreTokens(); rowndx++) {
            String rowlabel = rowndx == -1 ? rowlabels[0] : plugin.format(columnValues[rowndx][0], 3);
            final int labelLength = rowlabel.length();
            final String columnlabel = stok.nextToken();
            if (rowndx >= 0)
                textbuffer.append('\t');
            int ikch;
            // Leading spaces and minus signs of the reference value become spaces, so the heading
            // starts where the digits start. For instance, if that value formats as "-1.500",
            // heading "pKa" becomes " pKa  ".
            for (ikch = 0; ikch < labelLength && (rowlabel.charAt(ikch) == ' ' || rowlabel.charAt(ikch) == '-'); ikch++)
                textbuffer.append(' ');
            textbuffer.append(columnlabel);
            for (int il = ikch + columnlabel.length(); il < labelLength; il++)
                textbuffer.append(' ');
        }

        // Body rows follow, each holding a row label and the tab-separated value of every column
        // at that row.
        for (int rowi = 0; rowi < rowlabels.length; rowi++) {
            textbuffer.append("\n");
            textbuffer.append(rowlabels[rowi]);
            for (int coli = 0; coli < columnValues.length; coli++) {
                textbuffer.append("\t");
                textbuffer.append(plugin.format(columnValues[coli][rowi], 3));
            }
        }

        return textbuffer.toString();

    }

    /**
     * Returns an error JOptionPane instead of a panel when the space classes are missing or cannot
     * be built, and switches space mode off so the next display uses the view panel.
     */
    protected Component createSpacePanel(final Molecule[] molecules) throws PluginException {
        if (molecules == null || molecules.length == 0)
            return null;

        try {
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (final ClassNotFoundException e) {
            displayInMarvinSpace = false;
            return new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE);
        }

        final CallbackIface spacePluginDisplay;

        final Class pluginDisplayClass;
        try {
            pluginDisplayClass = Class.forName("beldetia.marvin.space.MSpacePluginDisplay");
            Constructor pluginDisplayConstructor = pluginDisplayClass.getConstructor(new Class[] {boolean.class, URL.class});
            // The display is built by reflection through its (boolean, URL) constructor and driven
            // only through string-keyed callbacks.
            spacePluginDisplay = (CallbackIface)pluginDisplayConstructor.newInstance(new Object[] {Boolean.TRUE, null});
        } catch (final Throwable th) {
            displayInMarvinSpace = false;
            return new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE);
        }

        // All data is passed before "getMSpaceDialog" is requested last, so the dialog is created
        // with the titles, values, precision and palette already set.
        spacePluginDisplay.callback("setTitle", title);
        spacePluginDisplay.callback("setMolecules", molecules);
        spacePluginDisplay.callback("setResultValues", resultValues);
        spacePluginDisplay.callback("setPrecision", new Integer(plugin.getDoublePrecision()));
        spacePluginDisplay.callback("setPalette", "Red to Blue");

        // The property texts are parallel to the molecules array; entries are null for molecules
        // without matching properties.
        final String[] text = new String[molecules.length];
        for (int molndx = 0; molndx < molecules.length; molndx++)
            text[molndx] = getPropertyText(molecules[molndx]);

        spacePluginDisplay.callback("setPropertyTexts", text);
        spacePluginDisplay.callback("setDisplayLabelOnlyOnHeavyAtoms", Boolean.valueOf(isMSpaceDisplayLabelOnlyOnHeavyAtoms()));

        return (Component)spacePluginDisplay.callback("getMSpaceDialog", getParameterPanel().getComponent());
    }

}
