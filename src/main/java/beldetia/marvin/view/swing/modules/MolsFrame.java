package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A dialog that shows the documents of a source in the cells of a view panel. Its Select button
 * puts the molecule of the selected cell into the parent panel.
 */
public class MolsFrame extends JDialog implements CallbackIface, ActionListener {

    private MolPanel parentPanel = null;
    private ViewPanel viewPanel = null;
    private MDocSource docSource = null;
    private String selectLabel = null;
    private int cellSize = 200;

    public MolsFrame(Dialog owner) {
        super(owner);
    }

    public MolsFrame(Frame owner) {
        super(owner);
    }

    public Object callback(String name, Object param) {
        if (name.equals("setParent")) {
            parentPanel = (MolPanel)param;
        } else if (name.equals("setTitle")) {
            setTitle((String)param);
        } else if (name.equals("setSize")) {
            cellSize = ((Integer)param).intValue();
        } else if (name.equals("setSelectButton")) {
            selectLabel = (String)param;
        } else if (name.equals("setViewPanel")) {
            viewPanel = (ViewPanel)param;
        } else if (name.equals("setDocSource")) {
            docSource = (MDocSource)param;
        } else if (name.equals("build")) {
            build();
        }
        // "setSourceCell" needs nothing here: the host panel shows a single molecule
        return null;
    }

    /**
     * Loads the source's documents, as many as it holds at most, into the cells and lays out
     * the dialog.
     */
    private void build() {
        if (viewPanel != null) { // there is no view panel when the source has no documents
            try {
                MDocument doc;
                for (int i = 0; i < docSource.getRecordCountMax() && (doc = docSource.nextDoc()) != null; ++i) {
                    viewPanel.setM(i, doc.getMainMoleculeGraph());
                    viewPanel.setL(i, docSource.getDocLabel(i, doc));
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            JScrollPane scrollPane = new JScrollPane(viewPanel);
            scrollPane.setPreferredSize(new Dimension(2 * cellSize + 30, 2 * cellSize));
            getContentPane().add(scrollPane, BorderLayout.CENTER);
        }
        JPanel buttons = new JPanel();
        if (selectLabel != null) {
            buttons.add(createButton(selectLabel, "select"));
        }
        buttons.add(createButton("Close", "close"));
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private JButton createButton(String label, String command) {
        JButton button = new JButton(label);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("select")) {
            int cell = viewPanel.getSelectedIndex();
            if (cell >= 0 && parentPanel != null) {
                parentPanel.setMol(viewPanel.getM(cell));
            }
        } else {
            dispose();
        }
    }
}
