/*
 * Read-only text entry in a parameter panel. Text wrapped in html tags is shown in a non-editable
 * HTML pane whose clicked links open in the browser. Any other text is shown as a plain label.
 * Nothing can be edited, so save, reload and restoreDefault do nothing, and getValue returns the
 * text it was built with.
 */
package beldetia.marvin.plugin.gui;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Component;
import java.awt.SystemColor;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class LabelItem extends ParameterItem {
    
    private String text = null;


    public LabelItem(String text, String tooltip) {
        // No key: the item holds no parameter that can be looked up or depended on.
        super(null);
        this.text = text;
        this.tooltip = tooltip;

        JPanel panel = new JPanel();

        // Checked after trimming, so surrounding whitespace does not stop the text from being
        // treated as HTML.
        if (text.trim().startsWith("<html>") && text.trim().endsWith("</html>")) {
            JEditorPane editorPane = new JEditorPane();
            editorPane.setContentType("text/html");
            // Makes the pane use the component's font and colour instead of the HTML renderer's
            // defaults.
            editorPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
            editorPane.setOpaque(false);
            editorPane.setEditable(false);
            editorPane.setText(text);
            editorPane.setBackground(SystemColor.window);
            addHyperlinkHandler(editorPane);
            panel.add(editorPane);
        }
        else {
            JLabel label = new JLabel(text);
            panel.add(label);
        }

        panel.setToolTipText( getToolTipText() );
        this.components = new Component[] {panel};
    }

    private static void addHyperlinkHandler(final JEditorPane editorPane) {
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks open the link; hover events enter and exit without any action.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        BrowserLauncher.openURL(e.getURL().toString());
                    } catch (IOException ex) {
                        // A failed browser launch is only printed, and the panel keeps working.
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


    public boolean isEnabled() {
        // The single panel built by the constructor decides whether the item is enabled.
        return this.components[0].isEnabled();
    }


    public String getValue() {
        return text;
    }

    public void save() {
    }
    
    public void reload() {
    }
    
    public void restoreDefault() {
    }

}
