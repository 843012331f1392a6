/*
 * A dialog that lays out read-only result text, a molecule viewer and an optional chart module
 * side by side and links them. Callers create the menus with setMenu, supply content through the
 * text-area, viewer and chart setters, and then call build, which wraps each part in scroll and
 * split panes and packs the window. The dialog listens to its own menu items, to caret and mouse
 * events in the text areas, and to item events from the chart. Selecting a chart legend entry
 * swaps the top pane to the viewer showing that series' molecule, and deselecting it restores the
 * original top content.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class ResultView extends JDialog implements ActionListener, ItemListener, MouseListener, WindowListener, CaretListener {

    private static final long serialVersionUID = -5728800883025815500L;

    /**
     * These are minimum and preferred bounds for the panes. The aliases below refer to the same
     * Dimension objects.
     */
    private static final Dimension sizeMedium = new Dimension(240, 320);
    private static final Dimension sizeLarge = new Dimension(360, 360);
    private static final Dimension sizeSmall = new Dimension(160, 100);
    private static final Dimension sizeSmallPreferred = sizeSmall;
    private static final Dimension sizeMediumMinimum = sizeMedium;
    private static final Dimension sizeLargePreferred = sizeLarge;
    private static final Dimension chartMinimumSize = new Dimension(250, 250);
    private static final Dimension chartPreferredSize = new Dimension(500, 250);

    /**
     * Supplies the image file chooser and save tool. The chart save item is added only when this
     * is non-null.
     */
    private MolPanel molPanel = null;
    /**
     * bottomArea and topArea are set only for text content. The component fields hold whatever
     * fills each pane, and for the top pane that may be the viewer.
     */
    private JTextArea bottomArea = null;
    private JComponent bottomComponent = null;
    private JTextArea topArea = null;
    /**
     * This is the text area that last reported a caret change, and the menu-bar Copy item copies
     * from it.
     */
    private JTextArea selectionArea = null;
    private JComponent topComponent = null;
    private JPanel chartPanel = null;
    /**
     * The chart module is driven through string-keyed modfunc calls. It is null until setChart
     * runs and becomes null again after the window closes.
     */
    private MarvinModule chart = null;

    /**
     * These items are kept so their enabled state can follow the text selection and whichever
     * component is shown on top.
     */
    private JMenu viewMenu = null;
    private JMenuItem copyItem = null;
    private JMenuItem popupCopyItem = null;
    private JMenuItem resetItem = null;
    private JPopupMenu popupMenu = null;
    private JMenuItem detachItem = null;

    /**
     * Each legend entry has a molecule and a caption, indexed by the series number the chart
     * reports.
     */
    private Molecule[] legendMolecules = null;
    private String[] legendTexts = null;

    /**
     * One viewer is reused for both the fixed top molecule and the legend series. The molecule and
     * molViewerText fields keep the fixed content so resetView can bring it back.
     */
    private ViewPanel molViewer = null;
    private Molecule molecule = null;
    private String molViewerText = null;
    
    private String pendingAction = null;

    /**
     * Measures text in character columns and lines so the result can size a JTextArea; tabs
     * advance to the next multiple of eight. For "ab\tc\nxyz", the first line reaches 2, the tab
     * jumps to 8 and c makes 9, while the second line is 3, giving 9 columns by 2 rows. An empty
     * string gives 0 by 1.
     */
    public static Dimension getDim(String text) {
        int h = 1;
        int w0 = 0;
        int w = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                h++;
                w0 = Math.max(w, w0);
                w = 0;
            } else if (c == '\t') { // expanded tab size
                w += 8 - w % 8;
            } else {
                w++;
            }
        }
        // The last line has no trailing newline, so its width is folded in here.
        w = Math.max(w, w0);
        return new Dimension(w,h);
    }

    private static JScrollPane wrapInScrollPane(JComponent component) {
        component.setBackground(Color.white);
        JScrollPane pane = new JScrollPane(component);
        // The empty border keeps 10 pixels clear at the right edge of the content inside the
        // scroll pane.
        component.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        return pane;
    }
    
    /**
     * Construct a dialog with a title string
     */
    public ResultView(String tit) {
        this(tit, null);
    }
    
    /**
     * Without a MolPanel, no chart save-image item is ever added.
     */
    public ResultView(String tit, MolPanel panel) {
        setTitle(tit);
        molPanel = panel;
    }

    public ResultView(Dialog parent, String title, MolPanel panel) {
        super(parent);
        setTitle(title);
        molPanel = panel;
    }

    public ResultView(Frame parent, String title, MolPanel panel) {
        super(parent);
        setTitle(title);
        molPanel = panel;
    }

    public void setMenu() {
        setMenu(null);
    }

    /**
     * Define and create the menubar with File, Edit and optional View menus
     * 
     * @param labels the labels of the View menu items
     */
    public void setMenu(String[] labels) {
        // The popup menu mirrors the Edit items, and the text-area mouse handlers show it.
        popupMenu = new JPopupMenu();
        JMenuBar jmbar = new JMenuBar();
        jmbar.add(new JMenu("File"));

        // Tokens come in label/name pairs, and the name is what actionPerformed matches on.
        StringTokenizer st = new StringTokenizer("Write to Console/wrcon/Close/close", "/");
        JMenu menu = jmbar.getMenu(0);
        while (st.hasMoreTokens()) {
            JMenuItem item = new JMenuItem(st.nextToken());
            menu.add(item);
            item.setName(st.nextToken());
            item.addActionListener(this);
        }

        jmbar.add(new JMenu("Edit"));
        st = new StringTokenizer("Copy/copy/Select All/selall", "/");
        menu = jmbar.getMenu(jmbar.getMenuCount() - 1);
        while (st.hasMoreTokens()) {
            String label = st.nextToken();
            JMenuItem item1 = new JMenuItem(label);
            menu.add(item1);
            JMenuItem item2 = new JMenuItem(label);
            popupMenu.add(item2);
            String name = st.nextToken();
            item1.setName(name);
            // Popup copies get a "popup" prefix so their actions take the target text area from
            // the popup's invoker.
            item2.setName("popup" + name);
            if (name.equals("copy")) {
                copyItem = item1;
                popupCopyItem = item2;
                // Copy stays disabled until caretUpdate sees a non-empty selection.
                item1.setEnabled(false);
                item2.setEnabled(false);
            }
            item1.addActionListener(this);
            item2.addActionListener(this);
        }

        // If setChart ran before this method, the chart image items are added here; otherwise
        // setChart inserts them into the existing menus.
        if (chart != null) {
            if (molPanel != null) {
                jmbar.getMenu(0).add(createSaveImageItem());
            }
            jmbar.getMenu(1).add(createCopyImageItem());
        }

        // labels needs at least two entries: the text for the reset item and the text for the
        // detach item.
        if (labels != null) { // View menu
            jmbar.add(new JMenu("View"));
            menu = jmbar.getMenu(jmbar.getMenuCount() - 1);
            menu.add(resetItem = new JMenuItem(labels[0]));
            resetItem.setName("reset");
            // Reset is enabled only after a legend series has replaced the top view.
            resetItem.setEnabled(false);
            resetItem.addActionListener(this);
            menu.add(detachItem = new JMenuItem(labels[1]));
            detachItem.setName("detach");
            detachItem.addActionListener(this);
            viewMenu = menu;
        }

        // Closing the window goes through windowClosing, which unregisters the listeners and
        // disposes the dialog.
        addWindowListener(this);

        setJMenuBar(jmbar);
    }

    private JMenuItem createSaveImageItem() {
        JMenuItem item = new JMenuItem("Save Chart Image...");
        item.setName("saveChartImage");
        item.addActionListener(this);
        item.setEnabled(!Environment.UNTRUSTED);
        return item;
    }

    private JMenuItem createCopyImageItem() {
        JMenuItem item = new JMenuItem("Copy Chart Image...");
        item.setName("copyimg");
        item.addActionListener(this);
        item.setEnabled(Environment.IMAGECOPY_ENABLED);
        return item;
    }

    /**
     * Define content of text area (for texts with line separator char)
     */
    public void setBottomTextArea(String text) {
        // The text's size in characters becomes the area's rows and columns.
        Dimension dim = getDim(text);
        bottomArea = new JTextArea(text, dim.height, dim.width);
        bottomArea.setEditable(false);
        bottomArea.setFont(new Font("Courier", Font.PLAIN, 12));
        bottomArea.addMouseListener(this);
        bottomArea.addCaretListener(this);
        // The caret starts at the beginning, so the area opens at the top of its text.
        bottomArea.setCaretPosition(0);
        bottomComponent = bottomArea;
    }

    /**
     * Define content of text area (for texts with line separator char)
     */
    public void setTopTextArea(String text) {
        Dimension dim = getDim(text);
        topArea = new JTextArea(text, dim.height, dim.width);
        topArea.setEditable(false);
        topArea.setFont(new Font("Courier", Font.BOLD, 12));
        topArea.addMouseListener(this);
        topArea.addCaretListener(this);
        topArea.setCaretPosition(0);
        topComponent = topArea;
    }

    /**
     * Construct a MolViewer in the top part of the ResultView frame for the specified molecule
     */
    public void setTopMolViewer(Molecule mol) {
        setTopMolViewer(mol, null);
    }

    /**
     * Construct a MolViewer in the top part of the ResultView frame for the specified molecule
     */
    public void setTopMolViewer(Molecule mol, String text) {
        // The molecule and text are kept so resetView can restore them after a legend series has
        // been shown.
        configureMolViewer(mol, text);
        topComponent = molViewer;
        molecule = mol;
        molViewerText = text;
    }

    /**
     * Configure a MolViewer for the specified molecule and text
     */
    private void configureMolViewer(Molecule mol, String text) {
        // 3D molecules get a black background with ball-and-stick rendering, and 2D ones get white
        // with wireframe. The colour is applied both through the properties and through the direct
        // setters below.
        int cellSize = 200;
        int dim = mol.getDim();
        Color col = dim == 3 ? Color.black : Color.white;
        String ccol = dim == 3 ? "#000000" : "#ffffff";
        String rend = dim == 3 ? "ballstick" : "wireframe";
        Properties props = new Properties();
        props.put("rendering", rend);
        props.put("extrabonds", "arom,wedge");
        props.put("molbg", ccol);
        props.put("viewmolbg2d", ccol);
        props.put("viewmolbg3d", ccol);
        props.put("rows", "1");
        props.put("cols", "1");
        props.put("layout", ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");
        // The cell parameter is extended only when a caption will be set.
        if (text != null) {
            props.put("param", ":M:" + cellSize + ":" + cellSize + ":T:12b");
        } else {
            props.put("param", ":M:" + cellSize + ":" + cellSize);
        }
        // molViewer must be assigned before setMolecule runs, because that method writes into it.
        molViewer = new ViewPanel(null, dim, null);
        molViewer.setProperties(props);
        molViewer.setBorderWidth(1);
        molViewer.setBackground(col);
        molViewer.setMolbg(col);
        molViewer.setEditable(0);
        setMolecule(mol);
        if (text != null) {
            molViewer.setT(0, text);
        }
    }

    /**
     * Construct a Chart in the center of the ResultView frame for the specified Chart bean
     */
    public void setChart(MarvinModule chart) {
        this.chart = chart;
        // Registering here makes legend selections arrive in itemStateChanged; windowClosing
        // removes the registration.
        this.chart.modfunc(new Object[] { "addItemListener", this });
        legendMolecules = (Molecule[]) this.chart.modfunc(new Object[] { "getLegendMols" });
        legendTexts = (String[]) this.chart.modfunc(new Object[] { "getLegendTexts" });
        Component component = (Component) this.chart.modfunc(new Object[] { "getChartComponent", null });
        chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(component, BorderLayout.CENTER);
        // If setMenu has already built the bar, the image items are inserted at the top of File
        // and Edit. If not, setMenu adds them later.
        JMenuBar jmb = getJMenuBar();
        if (jmb != null) {
            if (molPanel != null) {
                jmb.getMenu(0).insert(createSaveImageItem(), 0);
            }
            jmb.getMenu(1).insert(createCopyImageItem(), 0);
        }
    }

    private void setComponentSizes(JComponent cmp, Dimension minimum, Dimension preferred) {
        cmp.setMinimumSize(minimum);
        cmp.setPreferredSize(preferred);
    }

    /**
     * The viewer gets the medium minimum and large preferred size, and a top text area gets the
     * small size. Any other top component sets only a 160 by 160 preferred size on its pane.
     */
    private void sizeTopPane(JScrollPane pane) {
        if (molViewer != null) {
            setComponentSizes(molViewer, sizeMedium, sizeLarge);
            setComponentSizes(pane, sizeMedium, sizeLarge);
        } else if (topArea != null) {
            setComponentSizes(topArea, sizeSmall, sizeSmallPreferred);
            setComponentSizes(pane, sizeSmall, sizeSmallPreferred);
        } else {
            pane.setPreferredSize(new Dimension(160, 160));
        }
    }

    private void sizeBottomPane(JScrollPane pane) {
        setComponentSizes(bottomComponent, sizeMediumMinimum, sizeLargePreferred);
        setComponentSizes(pane, sizeMediumMinimum, sizeLargePreferred);
    }

    /**
     * Build the result view
     */
    public void build() {
        getContentPane().setLayout(new BorderLayout());
        // When the chart has legend molecules but no viewer was set, the viewer is built from the
        // first legend entry. It fills the top slot only if nothing else did.
        if (legendMolecules != null) {
            String text = (legendTexts != null) ? legendTexts[0] : null;
            if (molViewer == null) {
                configureMolViewer(legendMolecules[0], text);
            }
            if (topComponent == null) {
                topComponent = molViewer;
            }
        }

        JComponent left = null;
        // When both parts are present, they are stacked in a vertical split of double height: 240
        // by 640 minimum and 360 by 720 preferred.
        if ((topComponent != null) && (bottomComponent != null)) {

            JScrollPane topPane = wrapInScrollPane(topComponent);
            sizeTopPane(topPane);

            JScrollPane bottomPane = wrapInScrollPane(bottomComponent);
            sizeBottomPane(bottomPane);

            JSplitPane leftPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, topPane, bottomPane);
            leftPane.setOneTouchExpandable(true);
            leftPane.setMinimumSize(new Dimension(sizeMedium.width, 2 * sizeMedium.height));
            leftPane.setPreferredSize(new Dimension(sizeLargePreferred.width, 2 * sizeLargePreferred.height));
            left = leftPane;
        } else if (topComponent != null) {
            JScrollPane leftPane = wrapInScrollPane(topComponent);
            sizeTopPane(leftPane);
            left = leftPane;
        } else if (bottomComponent != null) {
            JScrollPane leftPane = wrapInScrollPane(bottomComponent);
            sizeBottomPane(leftPane);
            left = leftPane;
        }

        // The chart sits to the right of any left-hand content in a horizontal split, or fills the
        // dialog alone.
        if ((chartPanel != null) && (left != null)) {
            setComponentSizes(chartPanel, chartMinimumSize, chartPreferredSize);
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, chartPanel);
            split.setOneTouchExpandable(true);
            getContentPane().add(split, BorderLayout.CENTER);
        } else if (chartPanel != null) {
            setComponentSizes(chartPanel, chartMinimumSize, chartPreferredSize);
            getContentPane().add(chartPanel, BorderLayout.CENTER);
        } else if (left != null) {
            getContentPane().add(left, BorderLayout.CENTER);
        }

        // Detach acts on the viewer, so it is disabled while a text area occupies the top.
        if (detachItem != null) {
            detachItem.setEnabled(topArea == null);
        }
        if (molViewer != null) {
            // The viewer can be detached only when the View menu was created.
            molViewer.setDetachable(viewMenu != null);
        }

        // pack sizes the dialog from the preferred sizes set above, so build must run after all
        // content setters.
        pack();
    }

    /* 
     * WindowListener implementation
     */
    public void windowOpened(WindowEvent event) {}
    
    /**
     * The Close item also calls this directly with a null event, which is why the event is not
     * read. Dropping the chart registration and the text-area listeners detaches this dialog
     * before it is disposed.
     */
    public void windowClosing(WindowEvent event) {
        if (chart != null) {
            chart.modfunc(new Object[] { "removeItemListener", this });
            chart = null;
        }
        if (bottomArea != null) {
            bottomArea.removeCaretListener(this);
            bottomArea.removeMouseListener(this);
        }
        if (topArea != null) {
            topArea.removeCaretListener(this);
            topArea.removeMouseListener(this);
        }
        setVisible(false);
        dispose();
    }
    
    public void windowClosed(WindowEvent event) {}
    public void windowIconified(WindowEvent event) {}
    public void windowDeiconified(WindowEvent event) {}
    public void windowActivated(WindowEvent event) {}
    public void windowDeactivated(WindowEvent event) {}
    
    /* 
     * CaretListener implementation
     */
    public void caretUpdate(CaretEvent event) {
        // A dot that differs from the mark means a non-empty selection. copyItem and popupCopyItem
        // are dereferenced here, so setMenu must run before any caret change.
        boolean hasSelection = event.getDot() != event.getMark();
        selectionArea = (JTextArea) event.getSource();
        copyItem.setEnabled(hasSelection);
        popupCopyItem.setEnabled(hasSelection);
    }

    /* 
     * ItemListener implementation
     */
    public void itemStateChanged(ItemEvent event) {
        // Without legend molecules there is nothing to show for a series, so chart events are
        // ignored.
        if (legendMolecules == null) {
            return;
        }
        Object obj = event.getItem();
        int eventType = event.getStateChange();
        // The chart maps the legend item to a series index into legendMolecules and legendTexts.
        int index = ((Integer) chart.modfunc(new Object[] { "getSeries", obj })).intValue();
        if (eventType == ItemEvent.SELECTED) {
            showSeries(index);
        } else {
            resetView();
        }
    }

    private void showSeries(int index) {
        // The viewer is switched back to window mode 0 before its content changes; the Detach item
        // uses mode 1.
        setWinMode(0);
        // When a text area is on top, the viewer replaces it inside the scroll pane that build
        // wrapped around it, so this path needs build to have run.
        if (topComponent != molViewer) {
            ((JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, topComponent)).setViewportView(molViewer);
            topComponent = molViewer;
            topComponent.revalidate();
            topComponent.repaint();
            if (detachItem != null) {
                detachItem.setEnabled(true);
            }
        }
        setMolecule(legendMolecules[index]);
        if (legendTexts != null) {
            setMolViewerText(legendTexts[index]);
        }
        if (resetItem != null) {
            resetItem.setEnabled(true);
        }
    }

    /**
     * Reset view to the top component
     */
    private void resetView() {
        // Restores the fixed molecule and caption given to setTopMolViewer. With no caption, a top
        // text area that was swapped out for the viewer is put back and Detach is disabled.
        setWinMode(0);
        if (molecule != null) {
            setMolecule(molecule);
        }
        if (molViewerText != null) {
            setMolViewerText(molViewerText);
        } else if ((topArea != null) && (topComponent != topArea)) {
            ((JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, topComponent)).setViewportView(topArea);
            topComponent = topArea;
            topComponent.revalidate();
            topComponent.repaint();
            if (detachItem != null) {
                detachItem.setEnabled(false);
            }
        }
        // Reset stays disabled until the next series is selected.
        if (resetItem != null) {
            resetItem.setEnabled(false);
        }
    }

    private void setWinMode(int mode) {
        // The finally block ends the hourglass even when setWinmode throws.
        molViewer.beginHourglass();
        try {
            molViewer.setWinmode(mode, 0);
        } finally {
            molViewer.endHourglass();
        }
    }

    private void setMolecule(Molecule mol) {
        molViewer.setM(0, mol);
    }

    private void setMolViewerText(String text) {
        molViewer.setT(0, text);
    }

    /* 
     * MouseListener implementation
     */
    public void mouseClicked(MouseEvent event) {}
    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    /**
     * A press while the popup is open only closes it. Popup triggers are checked on both press and
     * release because platforms differ in which event reports the trigger.
     */
    public void mousePressed(MouseEvent event) {
        if (popupMenu.isVisible()) {
            popupMenu.setVisible(false);
        } else {
            if (event.isPopupTrigger()) {
                popupMenu.show(event.getComponent(), event.getX(), event.getY());
            }
        }
    }
    public void mouseReleased(MouseEvent event) {
        if (event.isPopupTrigger()) {
            popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    /* 
     * ActionListener implementation
     */
    public void actionPerformed(ActionEvent e) {
        // Menu items are dispatched by component name, and unnamed items are ignored. A Timer
        // source is the deferred save started below.
        Object src = e.getSource();
        if (src instanceof JMenuItem) {
            String nam = ((JComponent) src).getName();
            if (nam == null) {
                return;
            }
            if (nam.equals("wrcon")) {
                if (topArea != null) {
                    System.out.println(topArea.getText());
                }
                if (bottomArea != null) {
                    System.out.println(bottomArea.getText());
                }
            } else if (nam.equals("close")) {
                windowClosing(null);
            } else if (nam.equals("copy")) {
                // Menu-bar Copy uses the area whose caret last changed, while popup copy uses the
                // area the popup was shown over.
                copySelection(selectionArea);
            } else if (nam.equals("popupcopy")) {
                copySelection((JTextArea) popupMenu.getInvoker());
            } else if (nam.equals("selall")) {
                // Select All from the menu bar always targets the bottom area; selectAllText skips
                // a null area.
                selectAllText(bottomArea);
            } else if (nam.equals("popupselall")) {
                selectAllText((JTextArea) popupMenu.getInvoker());
            } else if (nam.equals("reset")) {
                resetView();
            } else if (nam.equals("detach")) {
                setWinMode(1);
            } else if (nam.equals("copyimg")) {
                copyChartImage();
            } else if (nam.equals("saveChartImage")) {
                // The save is deferred by a one-shot 20 ms timer, so the file chooser opens after
                // the current menu event has finished.
                pendingAction = nam;
                Timer timer = new Timer(20, this);
                timer.setRepeats(false);
                timer.start();
            }
        } else if (src instanceof Timer) {
            saveChartImage();
        }
    }
    
    private void copySelection(JTextArea textArea) {
        ClipboardHandler.putStringToClipboard(textArea.getSelectedText());
    }
    
    private void selectAllText(JTextArea textArea) {
        if (textArea != null) {
            textArea.requestFocus();
            textArea.setSelectionStart(0);
            textArea.setSelectionEnd(textArea.getText().length());
        }
    }
    
    private void copyChartImage() {
        // The image is rendered at the chart panel's current on-screen size.
        Dimension chartSize = chartPanel.getSize();
        ClipboardHandler.putImageToClipboard((Image) chart.modfunc(new Object[]{"getChartImage", new Integer(chartSize.width), new Integer(chartSize.height)}));
    }
    
    private void saveChartImage() {
        // Nothing is saved when the chooser returns false.
        if (!molPanel.showSaveImageFileChooser(3)) {
            return;
        }
        Dimension chartSize = chartPanel.getSize();
        SaveImageTool saveImageTool = molPanel.getSaveImageTool();
        Object[] images = saveImageTool.createInitialImages(chartSize, chartPanel.getBackground(), 1.0, 1);
        // When the save tool returns null, the method ends without drawing anything.
        if (images != null) {
            saveImageTool.getMagnification();
            Color bgColor = saveImageTool.getBackground();
            Image image = (Image) images[0];
            Graphics g = image.getGraphics();
            
            // The chart is drawn into the first image at full chart size, with the save tool's
            // background colour behind transparent pixels, and then the images are exported.
            g.drawImage(
                (Image) chart.modfunc(new Object[] {
                        "getChartImage", 
                        new Integer(chartSize.width), 
                        new Integer(chartSize.height) 
                    }),
                0,
                0,
                chartSize.width,
                chartSize.height,
                bgColor,
                null);

            saveImageTool.exportImage(images);
        }
    }
}
