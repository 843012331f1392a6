/*
 * A parameter item shown as a label plus a combo box over an array of choices, each with display
 * text and a separate value. The choices come either from a subclass calling setChoices or from a
 * static method looked up by reflection. The item keeps a saved index and a default index so save,
 * reload and restoreDefault can move the combo between them. Combo actions notify the item's
 * listeners.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SingleSelectionItem extends ParameterItem {

    /**
     * This is the text and value of the single placeholder choice used when generated choices are
     * missing or empty.
     */
    private static final String EMPTY_VALUE = "";

    JComboBox<String> combo = null;
    Choice[] choices = null;
    /**
     * These are indexes into choices; both stay 0 unless a choice flags itself as selected or
     * default.
     */
    int savedIndex = 0, defaultIndex = 0;

    private JLabel label = null;

    /**
     * Constructs a single selection parameter item.
     */
    protected SingleSelectionItem(String key, String text, String tooltip) {
        super(key);
        this.tooltip = tooltip;
        label = new JLabel(text);
        // setChoices fills slot 1 with the combo box.
        components = new Component[] { label, null };
    }

    /**
     * Constructs a single selection parameter item whose choices are returned by the specified static method.
     */
    protected SingleSelectionItem(String key, String text, String tooltip, String choicesGeneratorMethod) {
        this(key, text, tooltip);

        List<Choice> choicesList = new ArrayList<Choice>();

        // The last "." separates the class name from the method name:
        int indexOfClassSeparator = choicesGeneratorMethod.lastIndexOf(".");
        // For example, "a.b.Gen.values" gives the class "a.b.Gen" and the method "values".
        String methodClassString = choicesGeneratorMethod.substring(0, indexOfClassSeparator);
        String methodString = choicesGeneratorMethod.substring(indexOfClassSeparator + 1);

        String[] choiceValues = null;
        try {
            Class<?> methodClass = Class.forName(methodClassString);
            // The method must be static, take no arguments and return a String array. Any caught
            // reflection failure leaves the array null.
            Method m = methodClass.getMethod(methodString, (Class[]) null);
            choiceValues = (String[]) m.invoke(null, (Object[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException | 
                 SecurityException | IllegalArgumentException | 
                 IllegalAccessException | InvocationTargetException e) {
            choiceValues = null;
            /* intentionally ignored */
        }
        if (choiceValues != null && choiceValues.length != 0) {
            for (int i = 0; i < choiceValues.length; i++) {
                // Each value also serves as its display text. The first is flagged selected and
                // default, so the combo opens on it and restoreDefault returns to it.
                choicesList.add(new Choice(choiceValues[i], choiceValues[i], null, i == 0, i == 0));
                setChoices(choicesList.toArray(new Choice[choicesList.size()]));
            }

        } else {
            setChoices(new Choice[] { new Choice(EMPTY_VALUE, EMPTY_VALUE, null, false,
                    true) });
            // The placeholder item is disabled so an empty list cannot be chosen from.
            setEnabled(false);
        }
    }

    /**
     * Sets the choices of the single selection parameter item.
     */
    protected void setChoices(Choice[] choices) {
        this.choices = choices;
        String[] items = new String[choices.length];
        // If several choices are flagged, the last one wins; if none are, the earlier index is
        // kept.
        for (int i = 0; i < choices.length; i++) {
            items[i] = choices[i].getText();
            if (choices[i].isSelected()) {
                savedIndex = i;
            }
            if (choices[i].isDefaultSelected()) {
                defaultIndex = i;
            }
        }
        combo = new JComboBox<String>(items);
        // The tooltip lists the choices, so it is set only after this.choices is assigned.
        label.setToolTipText(getToolTipText());
        combo.setSelectedIndex(savedIndex);
        components[1] = combo;
        // The listener is attached after the initial selection, so building the combo does not
        // notify listeners.
        combo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                notifyListeners();
            }
        });
    }

    protected Choice[] getChoices() {
        return choices;
    }

    /**
     * Returns the value of the selected one.
     */
    public String getValue() {
        int i = combo.getSelectedIndex();
        // The choice's value is returned, not its displayed text.
        return choices[i].getValue();
    }

    @Override
    public String getToolTipText() {
        return ParameterItemUtil.toChoicesTooltip(tooltip, choices);
    }

    /**
     * Saves the current settings of the single selection item.
     */
    public void save() {
        savedIndex = combo.getSelectedIndex();
    }

    /**
     * Reloads the last settings of the single selection item.
     */
    public void reload() {
        combo.setSelectedIndex(savedIndex);
    }

    /**
     * Restores the default settings of the single selection item.
     */
    public void restoreDefault() {
        combo.setSelectedIndex(defaultIndex);
    }

    @Override
    public boolean isValueInRange(String value) {
        // Doubling the range gives its first entry a leading comma. For the range "0,1" and the
        // selection "0", "0,1,0,1," contains ",0,", whereas a selection of "2" is not found.
        value = value + ',' + value + ',';
        String activeValue = ',' + getValue() + ',';
        return value.indexOf(activeValue) != -1;
    }
}
