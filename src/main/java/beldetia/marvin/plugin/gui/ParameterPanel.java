/*
 * Builds a Swing form from ParameterTab and ParameterGroup descriptions and serves it through
 * ParameterPanelHandler. The constructor lays out an optional untitled group plus an optional
 * tabbed pane and collects every ParameterItem, in display order, into items. That shared array
 * backs all later calls. connectItems wires dependent items to the items they depend on.
 * Collecting, saving, reloading, restoring and verifying values all walk the array in the same
 * order.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Implements the <code>ParameterPanelHandler</code> interface using the Swing components.
 * 
 */
public class ParameterPanel extends JPanel implements ParameterPanelHandler {
    /**
     * Every item on the panel, in layout order. It is set once at the end of the constructor and
     * read by every handler method.
     */
    protected ParameterItem[] items = null;
    
    /**
     * This constructor creates a swing component based <code>ParameterPanelHandler</code>.
     * Add the component to the screen to display on your dialogs.
     * @param group the panel will contain this group, alternatively it can have more tabs
     * @param tabs the panel will contain these tabs, alternatively there can be only one group displayed
     */
    public ParameterPanel(ParameterTab group, ParameterTab[] tabs) {
        this(group, tabs, null);
    }

    /**
     * This constructor creates a swing component based <code>ParameterPanelHandler</code>.
     * Add the component to the screen to display on your dialogs.
     * @param group the panel will contain this group, alternatively it can have more tabs
     * @param tabs the panel will contain these tabs, alternatively there can be only one group displayed
     * @param items list of ParameterItem objects; if not empty, they are displayed in a single untitled group
     * instead of <code>group</code>
     */
    public ParameterPanel(ParameterTab group, ParameterTab[] tabs, ParameterItem[] items) {
        super();
        setLayout(new BorderLayout());
        // Gathers the items of each group as fillTabPanel lays them out; it becomes the items
        // array.
        ArrayList allItems = new ArrayList();

        // An explicit, non-empty item list replaces the given group with one untitled tab holding
        // one untitled group of those items.
        if (items != null) { //list of ParameterItems are given, display them in one untitled group
            allItems.addAll(Arrays.asList(items));
            ArrayList groups = new ArrayList();
            if (!allItems.isEmpty()) {
                ParameterGroup g = new ParameterGroup(null, null);
                g.setItems(new ParameterItem[allItems.size()]);
                allItems.toArray(g.getItems());
                groups.add(g);
            }
            if (!groups.isEmpty()) {
                group = new ParameterTab(null, null);
                group.setGroups(new ParameterGroup[groups.size()]);
                groups.toArray(group.getGroups());
            }
            allItems.clear(); // fillTabPanel gathers them again
        }
        
        if (group != null) {
            JPanel gPanel = new JPanel();
            fillTabPanel(gPanel, group, allItems);
            // The single group sits below the tabbed pane when tabs exist and fills the whole
            // panel otherwise.
            add(gPanel, tabs != null ? BorderLayout.SOUTH : BorderLayout.CENTER);
        }
        if (tabs != null) {
            MTabbedPane tpanel = new MTabbedPane(JTabbedPane.TOP);
            for (int i = 0; i < tabs.length; i++) {
                JPanel tPanel = new JPanel();
                fillTabPanel(tPanel, tabs[i], allItems);
                tpanel.add(tabs[i].getTitle(), tPanel);
                tpanel.setToolTipTextAt(i, tabs[i].getTooltip());
            }
            // make the tabbed pane at least 80 pixels wide per tab
            Dimension dim = tpanel.getPreferredSize();
            // With 3 tabs the width is at least 240 pixels, even if the tabs' own preferred width
            // is smaller; the preferred height is kept.
            int max = Math.max( tabs.length*80, dim.width );
            tpanel.setPreferredSize( new Dimension( max, dim.height ) );
            add(tpanel, BorderLayout.CENTER);
        }
        // the items of the group and of the tabs, the explicit item list among them
        items = new ParameterItem[allItems.size()];
        allItems.toArray(items);
        this.items = items;
        // Wiring runs only after items is set, because connectItems searches that array for the
        // keys named in each item's dependencies.
        connectItems();
    }
    
    /**
     * Puts each group of the tab in its own row, stretched horizontally and anchored top-left, and
     * appends the group's items to allItems in that order. A tab without groups still gets one empty
     * group panel. gridy starts at RELATIVE (-1), so the first increment puts the first row at 0.
     */
    private void fillTabPanel(JPanel panel, ParameterTab tab, ArrayList allItems) {
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        if (tab.getGroups() != null) {
            for (int i = 0; i < tab.getGroups().length; i++) {
                allItems.addAll(Arrays.asList(tab.getGroups()[i].getItems()));
                gbc.gridy++;
                GPanel gPanel = new GPanel();
                fillGroupPanel(gPanel, tab.getGroups()[i]);
                panel.add(gPanel, gbc);
            }
        } else {
            gbc.gridy++;
            panel.add(new GPanel(), gbc);
        }
    }
    
    /**
     * A group with a name gets a titled border, and its description becomes a wrapped HTML tooltip
     * through GPanel. The components of one item share a row, and the last one takes REMAINDER so
     * the next item starts a new row.
     */
    private void fillGroupPanel(GPanel panel, ParameterGroup group) {
        if (group.getName() != null) {
            panel.setBorder(BorderFactory.createTitledBorder(group.getName()));
        }
        if (group.getDescription() != null) {
            panel.setToolTipText(group.getDescription());
        }
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        ParameterItem[] pitem = group.getItems();
        for (int i = 0; i < pitem.length; i++) {
            // Left inset grows by 5 pixels per indentation level: indentation 2 gives 5 * 3 = 15.
            gbc.insets.left = 5 * ( 1 + pitem[i].getIndentation() );
            Component[] comps = pitem[i].getComponents();
            for (int j = 0; j < comps.length; j++) {
                gbc.gridwidth = (j == comps.length - 1) ? GridBagConstraints.REMAINDER : 1;
                if (pitem[i] instanceof SeparatorItem) {
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                } else {
                    // Separators always stretch. Other components stretch only when they are text
                    // fields, and keep their preferred width otherwise.
                    gbc.fill = comps[j] instanceof JTextField ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
                }
                // Weight equals the column index, so three components get weights 0, 1 and 2 and
                // spare width goes to the later columns.
                gbc.weightx = j;
                panel.add(comps[j], gbc);
            }
        }
    }
    
    /**
     * Clears prop first so it holds only this panel's values. Items without a key never
     * contribute, and disabled items are included only when saveOnly is set.
     */
    private void collectValues(Properties prop, boolean saveOnly) {
        prop.clear();
        for (int i = 0; i < items.length; i++) {
            if ((saveOnly || items[i].isEnabled()) && items[i].getKey() != null) {
                prop.put(items[i].getKey(), items[i].getValue());
            }
        }
    }
    
    /**
     * For each dependency key of an item, registers the item as action listener on the first item
     * with that key; keys that match no item are ignored. Afterwards every item notifies its
     * listeners, from last to first, so dependents receive the initial values before the user
     * acts.
     */
    private void connectItems() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].dependencies != null) {
                Enumeration sl = items[i].dependencies.keys();
                while (sl.hasMoreElements()) {
                    String skey = (String) sl.nextElement();
                    for (int j = 0; j < items.length; j++) {
                        if (skey.equals(items[j].getKey())) {
                            items[j].addActionListener(items[i]);
                            break;
                        }
                    }
                }
            }
        }
        
        for (int i = items.length - 1; i >= 0; i--) {
            items[i].notifyListeners();
        }
    }

    /**
     * Get the swing component responsible for the user interaction.
     */
    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * Collect the parameters set by the user.
     */
    @Override
    public void getParameters(Properties prop) {
        // Only enabled items with a key are reported.
        collectValues(prop, false);
    }

    @Override
    public void getStoredParameters(Properties prop) {
        // Reports every keyed item, enabled or not.
        collectValues(prop, true);
    }

    /**
     * store the selected parameters for later use.
     */
    @Override
    public void saveParameters() {
        for (int i = 0; i < items.length; i++) {
            items[i].save();
        }
    }

    /**
     * get the stored parameters.
     */
    @Override
    public void reloadParameters() {
        for (int i = 0; i < items.length; i++) {
            items[i].reload();
            // Notifying after each reload lets dependent items follow the reloaded value.
            items[i].notifyListeners();
        }
    }
    
    /**
     * restore the default parameter values.
     */
    @Override
    public void restoreDefaultParameters() {
        for (int i = 0; i < items.length; i++) {
            items[i].restoreDefault();
            // Notifying after each reset lets dependent items follow the default value.
            items[i].notifyListeners();
        }
    }
    
    /**
     * Verify the selected parameters. This method shows an error message if it
     * returns false.
     *
     * @return true if the parameters are valid and false if they are not.
     */
    @Override
    public boolean verifyParameters() {
        String errmsg = null;
        // Only enabled items are verified. All messages are gathered and shown together, one per
        // line, in a single dialog.
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEnabled()) {
                String s = items[i].verify();
                if (s != null) {
                    if (errmsg == null) {
                        errmsg = s;
                    } else {
                        errmsg += "\n" + s;
                    }
                }
            }
        }
        if (errmsg != null) {
            JOptionPane.showMessageDialog(this, errmsg, "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    @Override
    public boolean isOkActionEnabled() {
        return true;
    }
    
    /**
     * Group panel whose tooltip text is turned into wrapped HTML.
     */
    private class GPanel extends JPanel {
        
        @Override
        public void setToolTipText(String str) {
            super.setToolTipText(ParameterItemUtil.toHtmlTooltip(str));
        }
    }
    
    /**
     * Tabbed pane whose own tooltip text is turned into wrapped HTML.
     */
    private class MTabbedPane extends JTabbedPane {
        public MTabbedPane(int tabPlacement) {
            super(tabPlacement);
        }

        @Override
        public void setToolTipText(String str) {
            super.setToolTipText(ParameterItemUtil.toHtmlTooltip(str));
        }
    }

}
