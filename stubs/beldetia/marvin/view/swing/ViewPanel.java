/*
 * Stand-in for the host program's molecule renderer: a plain grid of cells, each showing its
 * molecule as SMILES with the atoms' extra labels, and the cell's L (label) and T (text) texts.
 * A click selects a cell. Rendering settings, window mode and hourglass calls change nothing
 * visible here.
 */
package beldetia.marvin.view.swing;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows molecules in a grid of cells.
 */
public class ViewPanel extends JPanel {

    private TreeMap properties = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private ArrayList cells = new ArrayList();
    private int borderWidth = 0;
    private Color molbg = Color.white;
    private int selectedIndex = -1;

    /**
     * @param owner the owner component, not used by this stand-in
     * @param dim the dimension of the molecules shown
     * @param params initial parameters, not used by this stand-in
     */
    public ViewPanel(Component owner, int dim, Properties params) {
        setLayout(new GridLayout(0, 1, 2, 2));
    }

    /**
     * Sets the view properties; keys are read ignoring case. "rows" and "cols" give the grid.
     */
    public void setProperties(Properties props) {
        properties.putAll(props);
        int cols = Integer.parseInt((String)properties.getOrDefault("cols", "1"));
        int rows = Integer.parseInt((String)properties.getOrDefault("rows", "1"));
        setLayout(new GridLayout(0, Math.max(cols, 1), 2, 2));
        if (rows * cols > 0) {
            getCell(rows * cols - 1);
        }
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        for (int i = 0; i < cells.size(); ++i) {
            getCell(i).updateBorder();
        }
    }

    public void setMolbg(Color color) {
        molbg = color;
        for (int i = 0; i < cells.size(); ++i) {
            getCell(i).text.setBackground(color);
        }
    }

    public void setEditable(int editable) {
    }

    public void setDetachable(boolean detachable) {
    }

    public void setDebug(int debug) {
    }

    public void beginHourglass() {
    }

    public void endHourglass() {
    }

    public void setWinmode(int mode, int cell) {
    }

    public void setL(int cell, String text) {
        getCell(cell).label.setText(text);
    }

    public void setT(int cell, String text) {
        getCell(cell).textBelow.setText(text);
    }

    public void setM(int cell, Molecule mol) {
        getCell(cell).setMolecule(mol);
    }

    /**
     * Puts the molecules into the cells from the given one on.
     */
    public void molLoaded(Molecule[] mols, long firstCell) {
        for (int i = 0; i < mols.length; ++i) {
            setM((int)firstCell + i, mols[i]);
        }
    }

    public Molecule getM(int cell) {
        return cell < cells.size() ? getCell(cell).molecule : null;
    }

    public int getCellCount() {
        return cells.size();
    }

    /**
     * Returns the index of the selected cell, or -1.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    private Cell getCell(int index) {
        while (cells.size() <= index) {
            Cell cell = new Cell(cells.size());
            cells.add(cell);
            add(cell);
        }
        revalidate();
        return (Cell)cells.get(index);
    }

    /**
     * One cell: its L label, the molecule text and its T text.
     */
    private class Cell extends JPanel {
        private int index;
        private Molecule molecule = null;
        private JLabel label = new JLabel();
        private JTextArea text = new JTextArea(4, 24);
        private JTextArea textBelow = new JTextArea();

        Cell(int index) {
            super(new BorderLayout());
            this.index = index;
            text.setEditable(false);
            text.setLineWrap(true);
            text.setBackground(molbg);
            textBelow.setEditable(false);
            add(label, BorderLayout.NORTH);
            add(text, BorderLayout.CENTER);
            add(textBelow, BorderLayout.SOUTH);
            MouseAdapter select = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    int old = selectedIndex;
                    selectedIndex = Cell.this.index;
                    if (old >= 0) {
                        getCell(old).updateBorder();
                    }
                    updateBorder();
                }
            };
            addMouseListener(select);
            text.addMouseListener(select);
            updateBorder();
        }

        void updateBorder() {
            boolean selected = index == selectedIndex;
            setBorder(BorderFactory.createLineBorder(selected ? Color.blue : Color.gray, selected ? borderWidth + 2 : borderWidth));
        }

        void setMolecule(Molecule mol) {
            molecule = mol;
            StringBuffer sb = new StringBuffer();
            if (mol != null) {
                sb.append(mol.toFormat("smiles"));
                for (int i = 0; i < mol.getAtomCount(); ++i) {
                    MolAtom atom = mol.getAtom(i);
                    if (atom.getExtraLabel() != null) {
                        sb.append("\n").append(atom.getSymbol()).append(i + 1).append(": ").append(atom.getExtraLabel());
                    }
                }
            }
            text.setText(new String(sb));
        }
    }
}
