/*
 * Shows a calculator plugin's result molecules in a grid view, or hands every step to the
 * superclass when isDefaultDisplay is true. getResultComponent fetches the plugin's result source
 * once and caps it at getLimit records. It then either wraps the source so each structure is
 * cleaned, or wraps it so all records are fused into one document. The source goes to a MolsView
 * loaded by name and, when the parent is a MolPanel, to a mols frame. The capped source and the
 * record count read before capping are cached until store clears them, so getMaxCount and
 * getWarning still report the uncapped total. Subclasses change the behaviour by overriding the
 * protected boolean hooks.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.CleanedMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.IntRange;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public abstract class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

    /**
     * Set on each view build to whether no view panel came back; getRemark then puts the
     * no-results message first.
     */
    private boolean noViewPanel = false;
    /**
     * Record caps used by getLimit: the larger one for ordinary displays, the smaller one for
     * fused displays.
     */
    private static final int MAX_LIMIT = 100000;
    private static final int FUSED_LIMIT = 100;
    private static final int CELL_SIZE = 200;
    private static final int FUSED_CELL_SIZE = 400;
    private PluginMDocSource limitedSource = null;
    /**
     * -1 means the uncapped count has not been captured yet; store resets it to -1.
     */
    private long savedRecordCountMax = -1;
    private static final String NO_RESULTS_MESSAGE = "No result molecules were generated.";

    /**
     * Returns null while the total fits. An ordinary display with 150000 records gets a warning
     * naming 150000 and 100000; a fused display with 150 records gets one naming 150 and 100.
     */
    protected String getWarning() throws PluginException {
        long maxCount = getMaxCount();
        return maxCount > getLimit()
                ? "The number of structures (" + maxCount + ") exceeds " + getLimit()
                    + ".\nThe display will show the first " + getLimit() + " structures only."
                    + "\nUse batch processing to generate all structures."
                : null;
    }

    /**
     * Prefers the count saved before limitRecordCount was applied, so the answer stays the
     * uncapped total. Before the first limited fetch it asks a result source from the plugin
     * directly.
     */
    protected long getMaxCount() throws PluginException {
        return savedRecordCountMax != -1 ? savedRecordCountMax : getPlugin().getResultSource().getRecordCountMax();
    }

    @Override
    public String getRemark() throws PluginException {
        // Joins the no-results note with the superclass remark. Default displays stop there; other
        // displays also append the limit warning.
        String resultRemark = joinRemarks(
                noViewPanel ? NO_RESULTS_MESSAGE : null,
                super.getRemark(),
                "\n\n");
        if (isDefaultDisplay()) {
            return resultRemark;
        }
        return joinRemarks(
                resultRemark,
                getWarning(),
                "\n\n");
    }

    /**
     * Joins two remarks and uses the separator only when both are present. ("A", null) gives "A",
     * ("A", "B") gives "A\n\nB", and both null gives null.
     */
    private static String joinRemarks(String r1, String r2, String sep) {
        if (r1 == null || r2 == null) {
            if (r1 != null) {
                return r1;
            }
            if (r2 != null) {
                return r2;
            }
            return null;
        }
        return r1 + sep + r2;
    }

    /**
     * Reads the source to its end and keeps each document's main molecule graph in order; the
     * animated view needs all molecules at once. An IOException is rethrown wrapped in a
     * PluginException.
     */
    private static Molecule[] toMolecules(MDocSource src) throws PluginException {
        MDocument d;
        ArrayList l = new ArrayList();

        try {
            while ((d = src.nextDoc()) != null) {
                l.add(d.getMainMoleculeGraph());
            }
        } catch (IOException ex) {
            throw new PluginException(ex);
        }

        Molecule result[] = new Molecule[l.size()];
        l.toArray(result);
        return result;
    }

    @Override
    public boolean isMultipleDisplay() {
        return false;
    }

    protected boolean isDefaultDisplay() {
        return false;
    }

    protected boolean isFusedMultipleMoleculeDisplay() {
        return false;
    }

    protected MolFragLoader getMolFragLoader() {
        return new MolFragLoader();
    }

    protected boolean isCleanNeeded() {
        return false;
    }

    protected String getCleaningOptions() {
        return null;
    }

    protected boolean isAnimated() {
        return false;
    }

    protected int getViewDim() {
        return getPlugin().getInputMolDim();
    }

    /**
     * Animated displays are not selectable, so no Select button is added to the frame.
     */
    protected boolean isSelectable() {
        return !isAnimated();
    }

    protected int getLimit() {
        return isFusedMultipleMoleculeDisplay() ? FUSED_LIMIT : MAX_LIMIT;
    }

    protected int getCellSize() {
        return isFusedMultipleMoleculeDisplay() ? FUSED_CELL_SIZE : CELL_SIZE;
    }

    @Override
    public void store() throws PluginException {
        if (isDefaultDisplay()) {
            super.store();
        }
        // Clearing the cache makes the next getResultComponent fetch a fresh result source, limit
        // it again and re-read its uncapped count.
        limitedSource = null;
        savedRecordCountMax = -1;
    }

    @Override
    public void pop() {
        if (isDefaultDisplay()) {
            super.pop();
        }
    }

    @Override
    public void clear() {
        if (isDefaultDisplay()) {
            super.clear();
        }
    }

    /**
     * Fetches the result source only once per store cycle. The uncapped maximum must be read
     * before limitRecordCount runs, otherwise getMaxCount would only ever see the cap.
     */
    protected PluginMDocSource getLimitedResultSource() throws PluginException {
        if (limitedSource != null) {
            return limitedSource;
        }
        limitedSource = getPlugin().getResultSource();
        savedRecordCountMax = limitedSource.getRecordCountMax();
        limitedSource.limitRecordCount(getLimit());
        return limitedSource;
    }

    @Override
    public Component getResultComponent() throws PluginException {
        if (isDefaultDisplay()) {
            return super.getResultComponent();
        }

        MDocSource src = getLimitedResultSource();

        // Cleaning and fusing never combine: a fused display skips cleaning even when
        // isCleanNeeded returns true.
        if (isCleanNeeded() && !isFusedMultipleMoleculeDisplay()) {
            src = new CleanedMDocSource(src, getViewDim(), getCleaningOptions());
        } else if (isFusedMultipleMoleculeDisplay()) {
            src = new FusedMDocSource(src, getMolFragLoader());
        }

        // With no MolPanel parent the method returns the bare view panel and builds no frame.
        MolPanel applet = (parent instanceof MolPanel)? (MolPanel)parent: null;

        try {
            // The view is loaded by class name and set up through string-keyed callbacks, starting
            // as a 2 by 2 grid of cells of getCellSize pixels.
            CallbackIface molsView = (CallbackIface)MarvinModule.load("view.swing.MolsView", applet);
            molsView.callback("setSize", new Integer(getCellSize()));
            molsView.callback("setVisibleRows", new Integer(2));
            molsView.callback("setCols", new Integer(2));
            molsView.callback("setDim", new Integer(getViewDim()));
            // Animated views get every molecule up front in one column. Otherwise the cell count
            // comes from the source's maximum record count, which is 1 for a fused source.
            if (isAnimated()) {
                molsView.callback("setM", toMolecules(src));
                molsView.callback("setCols", new Integer(1));
            } else {
                molsView.callback("setCells", new Integer(src.getRecordCountMax()));
            }
            ViewPanel vp = (ViewPanel)molsView.callback("createViewPanel", null);
            if (vp != null && applet != null) {
                vp.setDebug(applet.getDebug());
            }
            noViewPanel = vp == null;
            if (applet == null) {
                return vp;
            }
            // The frame receives every setting, including the view panel and document source,
            // before build is called.
            CallbackIface molsFrame = this.createMolsFrame();
            molsFrame.callback("setParent", applet);
            molsFrame.callback("setTitle", getTitle());
            molsFrame.callback("setSize", new Integer(getCellSize()));
            if (isSelectable()) {
                molsFrame.callback("setSelectButton", "Select");
            }
            molsFrame.callback("setSourceCell", new Integer(icell));
            molsFrame.callback("setViewPanel", vp);
            molsFrame.callback("setDocSource", src);
            molsFrame.callback("build", null);
            return (Component)molsFrame;
        } catch (SecurityException ex) {
            if (applet != null) {
                applet.getErrorDisplay().firewallError(ex, null);
                return null;
            }
            throw new PluginException(ex);
        }
    }

    /**
     * Single-record source whose one document holds the fragments that the loader builds from the
     * wrapped source's molecule iterator. The loader's range is built from the string "-" followed
     * by FUSED_LIMIT.
     */
    private static class FusedMDocSource
    extends MDocSource {

        private MolFragLoader loader;
        private MDocument doc;

        public FusedMDocSource(MDocSource src, MolFragLoader loader) {
            this.loader = loader;
            loader.setRange(new IntRange("-" + FUSED_LIMIT));
            loader.setIterator(src.getMoleculeIterator());
        }

        /**
         * The record count is fixed at one, whatever the wrapped source holds.
         */
        @Override
        public int estimateNumRecords() {
            return 1;
        }

        @Override
        public int getRecordCount() {
            return this.doc == null ? 0 : 1;
        }

        @Override
        public int getRecordCountMax() {
            return 1;
        }

        @Override
        public boolean isEndReached() {
            // The end counts as reached once the single document has been built.
            return this.doc != null;
        }

        @Override
        public boolean isRewindable() {
            return false;
        }

        /**
         * The first call builds and caches the fused document; every later call returns null, so
         * at most one document is ever produced.
         */
        @Override
        public MDocument nextDoc() throws IOException {
            if (this.doc == null) {
                return this.doc = new MDocument(this.loader.loadFrags());
            }
            return null;
        }

        @Override
        public void seekRecord(int recordNo, MProgressMonitor mon) throws EOFException, IOException {
        }

        @Override
        protected void seekVisitedRecord(int recordNo) throws IOException {
        }

        /**
         * Returns true only until the document is built; it neither loads nor marks the record.
         */
        @Override
        public boolean skipRecord() throws IOException {
            return this.doc == null;
        }
    }

}
