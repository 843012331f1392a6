package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public abstract class ParameterItem implements ActionListener {

    protected static int TOOLTIP_LINE_LENGTH = 80;

    protected String key = null;
    protected String tooltip = null;
    private int indentation = 0;
    Component[] components = null;
    
    Properties dependencies = null; //key: other key/id, value: required value for that item
    ArrayList listeners = null;
    ParameterItem blockingItem = null; //the item which disabled this --> only one of the items can block this item



    public ParameterItem(String id) {
        this.key = id;
    }


    public final void setIndentation(int indent) {
        indentation = indent;
    }

    public final int getIndentation() {
        return indentation;
    }

    public final String getKey() {
        return key;
    }

    public final Component[] getComponents() {
        return components;
    }


    public abstract String getValue();


    public String getToolTipText() {
        return ParameterItemUtil.toHtmlTooltip(tooltip);
    }


    public abstract void save();
    public abstract void reload();
    public abstract void restoreDefault();


    public String verify() {
        return null;
    }


    public boolean isValueInRange(String value) {
        return value.equals( getValue() );
    }


    /**
     * Makes the enabled state of this item depend on the item with the given key:
     * this item is disabled while the referred item's value is not in range of the
     * given value (see isValueInRange), and enabled again once it is.
     */
    public void setDependency(String referenceKey, String value) {
        if (dependencies == null) dependencies = new Properties();
        dependencies.setProperty(referenceKey, value);
    }


    public void setEnabled(boolean enabled) {
        for (int i = 0; i < components.length; i++) {
            components[i].setEnabled(enabled);
        }
    }
    public boolean isEnabled() {
        return blockingItem == null;
    }


    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (!(source instanceof ParameterItem)) return;

        ParameterItem referenceItem = (ParameterItem) source;
        String referenceValues = dependencies.getProperty( referenceItem.getKey() );

        if (referenceValues == null) return; //not our reference

        if ( referenceItem.isValueInRange(referenceValues) ) {
            //referred item in desired setting: enable if it was disabled by this
            if (blockingItem == referenceItem) {
                //update this item and the component items for consistency
                setEnabled(true);
                //mark item as enabled
                blockingItem = null;
            }
        }
        else {
            //referred item in unwanted setting: disable if not disabled before
            if (blockingItem == null) {
                //update this item and the component items for consistency
                setEnabled(false);
                //mark item as disabled
                blockingItem = referenceItem;
            }
        }
    }


    public void addActionListener(ActionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }


    protected final void notifyListeners() {
        if (listeners == null) return;

        ActionEvent e = new ActionEvent(this, 0, null);
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            ((ActionListener)it.next()).actionPerformed(e);
        }
    }


}
