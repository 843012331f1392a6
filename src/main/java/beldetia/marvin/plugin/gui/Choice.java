/*
 * One option of a selection parameter. value is what is written into parameter strings and text is
 * what is shown. selected is the starting state, and defaultSelected is the state that
 * restoreDefault brings back. The setters are package-private, so only code in this package can
 * change a choice after it is built.
 */
package beldetia.marvin.plugin.gui;

public class Choice {
    
    private String value = null;
    private String text = null;
    private String tooltip = null;
    private boolean selected = false;
    private boolean defaultSelected = false;
    

    public Choice(String value, String text, String tooltip, boolean selected, boolean defaultSelected) {
        setValue(value);
        setText(text);
        setTooltip(tooltip);
        setSelected(selected);
        setDefaultSelected(defaultSelected);
    }

    void setValue(String value) {
        this.value = value;
    }

    String getValue() {
        return this.value;
    }

    void setText(String text) {
        this.text = text;
    }

    String getText() {
        return this.text;
    }

    void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    String getTooltip() {
        return this.tooltip;
    }

    boolean hasTooltip() {
        // A tooltip counts as absent only when it is null.
        return this.tooltip!=null;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isSelected() {
        return this.selected;
    }

    void setDefaultSelected(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    boolean isDefaultSelected() {
        return this.defaultSelected;
    }

}
