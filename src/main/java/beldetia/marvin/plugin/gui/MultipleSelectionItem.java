/*
 * Multi-choice parameter shown as a label above a CheckList. setChoices must be called after
 * construction: it creates the list, sets components[1], and works out the starting and default
 * index sets, and getValue, save, reload and verify all use that list. The value is the chosen
 * choice values joined with commas, with a comma at each end.
 */
package beldetia.marvin.plugin.gui;

import beldetia.common.util.IntVector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class MultipleSelectionItem extends ParameterItem {

    public static final char DELIMITER = ',';

    String label = null;
    CheckList checkList = null;

    Choice[] choices = null;
    int[] selectedIndices = null;
    int[] defaultIndices = null;
    
    /**
     * When true, verify rejects a state with nothing checked.
     */
    boolean required = true;


    MultipleSelectionItem(String key, String label, String tooltip) {
        super(key);
        this.label = label;
        this.tooltip = tooltip;

        JLabel jLabel = new JLabel(label);
        jLabel.setToolTipText( getToolTipText() );
        // The second slot stays null until setChoices puts the check list there.
        this.components = new Component[] {jLabel, null};
    }

    void setRequired(boolean isRequired) {
        this.required = isRequired;
    }

    void setChoices(Choice[] _choices) {
        this.choices = _choices;

        IntVector selected = new IntVector(choices.length);
        IntVector defaultSelected = new IntVector(choices.length);
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].isSelected()) {selected.add(i);}
            if (choices[i].isDefaultSelected()) {defaultSelected.add(i);}
        }
        // The starting and default selections are stored as indices into choices, in ascending
        // order.
        this.selectedIndices = selected.toArray();
        this.defaultIndices = defaultSelected.toArray();

        checkList = new CheckList(choices);
        checkList.setSelectedIndices(selectedIndices);
        this.components[1] = checkList;

        checkList.addSelectionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    notifyListeners();
                }
            });
    }


    public String getValue() {
        int[] checks = checkList.getSelectedIndices();

        // The leading comma, with one after each value, gives a wrapped list. Values a and c give
        // ",a,c,", and no selection gives ",".
        String value = ""+ DELIMITER;
        for (int i = 0; i < checks.length; i++)
            value += choices[checks[i]].getValue() + DELIMITER;
        return value;
    }

    public void save() {
        selectedIndices = checkList.getSelectedIndices();
    }
    
    public void reload() {
        checkList.setSelectedIndices(selectedIndices);
    }
    
    public void restoreDefault() {
        checkList.setSelectedIndices(defaultIndices);
    }
    
    /**
     * Returns an error message, or null if the state is valid.
     */
    public String verify() {
        if (required && checkList.getSelectedIndices().length == 0) {
            return label +": no selection";
        }
        return null;
    }


    /**
     * Wraps the expected value in commas and searches it for each checked value, also wrapped in
     * commas. For the expected value "a,b" and a checked "b", the search looks for ",b," in
     * ",a,b,", finds it, and returns true. Wrapping stops "b" from matching inside "ab".
     */
    public boolean isValueInRange(String value) {
        value = DELIMITER + value + DELIMITER;
        int[] checks = checkList.getSelectedIndices();
        for (int i = 0; i < checks.length; i++) {
            if (value.indexOf(DELIMITER + choices[checks[i]].getValue() + DELIMITER) != -1) {
                return true;
            }
        }
        return false;
    }

}
