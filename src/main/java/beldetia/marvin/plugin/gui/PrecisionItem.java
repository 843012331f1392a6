/*
 * A drop-down parameter item offering precisions 0 to 6 plus "inf"; the constructor marks the
 * current and default entries from string values and passes the array to the superclass combo
 * setup.
 */
package beldetia.marvin.plugin.gui;

public class PrecisionItem extends SingleSelectionItem {

    /**
     * This field shadows the superclass field of the same name, and setChoices stores this array
     * there. Each index equals its numeric text, with "inf" last.
     */
    Choice[] choices = { new Choice("0", "0", null, false, false), 
                           new Choice("1", "1", null, false, false), 
                           new Choice("2", "2", null, false, false), 
                           new Choice("3", "3", null, false, false), 
                           new Choice("4", "4", null, false, false), 
                           new Choice("5", "5", null, false, false), 
                           new Choice("6", "6", null, false, false), 
                           new Choice("inf", "inf", null, false, false), };

    /**
     * Constructs a precision parameter item with precision choices.
     */
    public PrecisionItem(String key, String text, String tooltip, String value, String defaultValue) {
        super(key, text, tooltip);
        // Field initializers have run once super returns, so choices exists here. A null value
        // selects index 2, the choice "2".
        choices[parseIndex(value, 2)].setSelected(true);
        choices[parseIndex(defaultValue, 2)].setDefaultSelected(true);
        setChoices(choices);
    }
    
    private int parseIndex(String valueString, int defaultIndex) {
        int value = defaultIndex;
        if (valueString != null) {
            try {
                value = Integer.parseInt(valueString);
            } catch (NumberFormatException e) {
                // A non-numeric string such as "inf" maps to the last choice.
                value = choices.length - 1;
            }
        }
        return value;
    }
}
