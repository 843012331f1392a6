/*
 * Boolean parameter shown as one checkbox, with three states: what is on screen, the last saved
 * value, and the default. save copies the screen state into the saved value, reload puts the saved
 * value back, and restoreDefault applies the default. A click on the box notifies the item's
 * listeners, which is how dependent items learn of the change.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class BooleanItem extends ParameterItem {

    JCheckBox checkBox = null;
    
    boolean savedValue = false;
    boolean defaultValue = false;


    BooleanItem(String key, String label, String tooltip, boolean value, boolean defaultValue) {
        super(key);
        // Set before getToolTipText is called below, because that method reads this field.
        this.tooltip = tooltip;
        this.savedValue = value;
        this.defaultValue = defaultValue;

        checkBox = new JCheckBox(label, value);
        checkBox.setToolTipText( getToolTipText() );
        this.components = new Component[] {checkBox};

        checkBox.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    notifyListeners();
                }
            } );
    }

    public String getValue() {
        // The value is the text "true" or "false", so the dependency test in isValueInRange
        // compares against these exact strings.
        return ( checkBox.isSelected() ) ? "true" : "false";
    }

    public void save() {
        savedValue = checkBox.isSelected();
    }
    
    public void reload() {
        checkBox.setSelected(savedValue);
    }
    
    public void restoreDefault() {
        checkBox.setSelected(defaultValue);
    }



    /**
     * Reports the checkbox's own enabled state instead of the blocking-item test used by the base
     * class.
     */
    public boolean isEnabled() {
        return checkBox.isEnabled();
    }


}
