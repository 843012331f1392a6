/*
 * Holds the title, tooltip and groups of one tab. ParameterPanel uses the title and tooltip for
 * the tab and lays out the groups in order. Instances with a null title also wrap the groups that
 * sit outside any tab.
 */
package beldetia.marvin.plugin.gui;

/**
 * Defines XML tab element.
 * 
 */
public class ParameterTab {

    private String title = null;
    private String tooltip = null;
    /**
     * Stays null until setGroups is called; ParameterPanel then shows a single empty group panel.
     */
    private ParameterGroup[] groups = null;
    
    public ParameterTab( String title, String tooltip ) {
        setTitle(title);
        setTooltip(tooltip);
    }

    void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }
    void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    String getTooltip() {
        return tooltip;
    }
    
    void setGroups(ParameterGroup[] groups) {
        this.groups = groups;
    }

    ParameterGroup[] getGroups() {
        return groups;
    }
}
