/*
 * Stand-in for the maker's licence service: the evaluation notice.
 */
package beldetia.license;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panels of the licence manager.
 */
public class LicenseManagerGUI {

    /**
     * Returns the notice that the product runs without a licence, in evaluation mode.
     */
    public static JPanel getLicenseEvaluationPanel(String product) {
        JPanel panel = new JPanel();
        panel.add(new JLabel("No licence was found for " + product + ": it runs in evaluation mode."));
        return panel;
    }
}
