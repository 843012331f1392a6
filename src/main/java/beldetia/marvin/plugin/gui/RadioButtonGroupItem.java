package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonGroupItem extends ParameterItem {

    /**
     * This separator char is used to delimit the values of a value range list.
     */
    public static final char DELIMITER = ',';

    private MRadioButton[] radioButtons = null;
    ButtonGroup buttonGroup = new ButtonGroup();
    JPanel panel = new JPanel(new GridLayout(0, 1));
    Choice[] choices = null;
    int savedIndex = 0, defaultIndex = 0;

    /**
     * Constructs a radiobutton group parameter item.
     */
    RadioButtonGroupItem(String key, String title) {
        super(key);
        components = new Component[] { new JLabel(title), null };
    }

    /**
     * Creates the radiobuttons for the specified choices.
     */
    void createButtons(Choice[] choices) {
        this.choices = choices;
        radioButtons = new MRadioButton[choices.length];
        for (int i = 0; i < choices.length; i++) {
            radioButtons[i] = new MRadioButton();
            radioButtons[i].setText(choices[i].getText());
            radioButtons[i].setToolTipText(choices[i].getTooltip());
            radioButtons[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    notifyListeners();
                }
            });
            if (choices[i].isSelected()) {
                radioButtons[i].setSelected(true);
                savedIndex = i;
            }
            if (choices[i].isDefaultSelected()) {
                defaultIndex = i;
            }
            buttonGroup.add(radioButtons[i]);
            panel.add(radioButtons[i]);
        }
        components[1] = panel;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setEnabled(enabled);
        }
    }

    /**
     * Returns the index of the selected radiobutton.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the value of the selected radiobutton.
     */
    @Override
    public String getValue() {
        int i = getSelectedIndex();
        return choices[i].getValue();
    }

    /**
     * Saves the current settings of the radiobuttongroup item.
     */
    public void save() {
        savedIndex = getSelectedIndex();
    }

    /**
     * Reloads the last settings of the radiobuttongroup item.
     */
    public void reload() {
        radioButtons[savedIndex].setSelected(true);
    }

    /**
     * Restores the default settings of the radiobuttongroup item.
     */
    public void restoreDefault() {
        radioButtons[defaultIndex].setSelected(true);
    }

    public boolean isValueInRange(String value) {
        value = value + DELIMITER + value + DELIMITER;
        String activeValue = DELIMITER + getValue() + DELIMITER;
        return value.indexOf(activeValue) != -1;
    }

    /**
     * JRadioButton with a customized tooltip text
     */
    private class MRadioButton extends JRadioButton {

        @Override
        public void setToolTipText(String str) {
            super.setToolTipText(ParameterItemUtil.toHtmlTooltip(str));
        }
    }
}
