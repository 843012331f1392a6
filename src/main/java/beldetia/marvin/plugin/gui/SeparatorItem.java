package beldetia.marvin.plugin.gui;

import java.awt.Component;

import javax.swing.JSeparator;

/**
 * The SeparatorItem is used for separating parameter item groups.
 */
public class SeparatorItem extends ParameterItem {

    /**
     * Constructs a separator parameter item.
     */
    public SeparatorItem() {
        super(null);
        components = new Component[] { new JSeparator() };
    }

    @Override
    public boolean isEnabled() {
        return components[0].isEnabled();
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public void save() {
    }

    @Override
    public void reload() {
    }

    @Override
    public void restoreDefault() {
    }
}
