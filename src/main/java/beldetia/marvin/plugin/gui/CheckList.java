/*
 * Vertical list of checkboxes inside a scroll pane, one box per Choice, in the same order as the
 * array. Callers read and set the selection by position, and a position in this list is the same
 * as the index into the Choice array. Every box gets the same listeners, so a click on any box
 * reaches each registered listener.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CheckList extends JPanel {

    private MCheckBox[] checkBoxes = null;


    CheckList(Choice[] choices) {
        // A 1x1 grid lets the scroll pane fill the whole panel.
        setLayout( new GridLayout(1, 1) );
        JPanel panel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(panel);
        add(scrollPane);

        panel.setBackground(Color.white);
        panel.setLayout( new GridBagLayout() );
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        checkBoxes = new MCheckBox[choices.length];
        for (int i = 0; i < choices.length; i++) {
            checkBoxes[i] = new MCheckBox();
            checkBoxes[i].setText(choices[i].getText());
            checkBoxes[i].setBackground(Color.white);
            checkBoxes[i].setToolTipText(choices[i].getTooltip());
            panel.add(checkBoxes[i], constraints);
            // Each box goes one grid row lower, so the choices stack top to bottom, anchored to
            // the north-west.
            constraints.gridy += 1;
        }

        Dimension size = scrollPane.getPreferredSize();
        // Adds 10 pixels to each side of the size the scroll pane would pick for itself.
        scrollPane.setPreferredSize( new Dimension(size.width+10, size.height+10) );
    }

    public void addSelectionListener(ActionListener listener) {
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].addActionListener(listener);
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].setEnabled(enabled);
        }
    }

    /**
     * Clears every box before setting the listed ones, so the result is exactly the given set; an
     * empty array leaves nothing checked. An index outside the list throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSelectedIndices(int[] indices) {
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].setSelected(false);
        }
        for (int i = 0; i < indices.length; i++) {
            checkBoxes[indices[i]].setSelected(true);
        }
    }

    /**
     * Makes two passes, one to size the array and one to fill it. With three boxes and boxes 0 and
     * 2 checked, the result is {0, 2} in ascending order.
     */
    public int[] getSelectedIndices() {
        int n = 0;
        for (int i = 0; i < checkBoxes.length; i++)
            if (checkBoxes[i].isSelected())
                n++;
        int[] indices = new int[n];
        n = 0;
        for (int i = 0; i < checkBoxes.length; i++)
            if (checkBoxes[i].isSelected())
                indices[n++] = i;
        return indices;
    }

    /**
     * Returns the display text of the checked boxes, not the Choice values.
     */
    public Object[] getSelectedValues() {
        int[] indices = getSelectedIndices();
        Object[] values = new Object[indices.length];
        for (int i = 0; i < indices.length; i++) {
            values[i] = checkBoxes[indices[i]].getText();
        }
        return values;
    }

    
    /**
     * Returns the first box whose text matches exactly, or null if none does.
     */
    protected JCheckBox getCheckBox(String text) {
        for (int i = 0; i < checkBoxes.length; i++)
            if (checkBoxes[i].getText().equals(text))
                return checkBoxes[i];
        return null;
    }



    private class MCheckBox extends JCheckBox {

        public MCheckBox() {
            super();
        }

        /**
         * Sends every tooltip through the HTML tooltip formatter before it reaches Swing.
         */
        public void setToolTipText(String text) {
            super.setToolTipText( ParameterItemUtil.toHtmlTooltip(text) );
        }
    }

}
