package beldetia.marvin.plugin;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.plugin.gui.ParameterPanel;
import beldetia.marvin.plugin.gui.ParameterPanelCreator;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Creates the calculator plugins, their displays and options dialogs from a plugin list.
 * The list is a <code>Properties</code> object: <code>plugins</code> names the plugin keys in
 * menu order, and for each key <code>&lt;key&gt;.menu</code> gives the menu text,
 * <code>&lt;key&gt;.class</code> the plugin class and <code>&lt;key&gt;.jar</code> the plugin
 * JAR in the plugins directory (one of the two is enough, the JAR's manifest names the class in
 * Plugin-Class), and <code>&lt;key&gt;.display</code> the display class (default
 * CalculatorPluginDisplay).
 */
public class PluginFactory {

    private String[] keys;
    private Properties properties;
    private CalculatorPluginDisplay[] displays;
    private OptionsPane[] optionsPanes;

    private ActionListener okActionListener = null;
    private Component parentComponent = null;

    public PluginFactory(Properties properties) {
        this.properties = properties;
        StringTokenizer st = new StringTokenizer(properties.getProperty("plugins", ""), ", \t");
        keys = new String[st.countTokens()];
        for (int i = 0; i < keys.length; ++i) {
            keys[i] = st.nextToken();
        }
        displays = new CalculatorPluginDisplay[keys.length];
        optionsPanes = new OptionsPane[keys.length];
    }

    /**
     * Sets the listener of the options dialogs' OK button.
     */
    public void setOKActionListener(ActionListener listener) {
        okActionListener = listener;
    }

    /**
     * Sets the component that the displays and options dialogs belong to.
     */
    public void setParentComponent(Component parent) {
        parentComponent = parent;
    }

    public int getPluginCount() {
        return keys.length;
    }

    /**
     * Returns the index of the plugin with the given key, or -1 if there is none.
     */
    public int getPluginIndex(String pluginName) {
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i].equals(pluginName)) {
                return i;
            }
        }
        return -1;
    }

    public String getKey(int index) {
        return isValid(index) ? keys[index] : "unknown plugin";
    }

    public String getMenu(int index) {
        return isValid(index) ? properties.getProperty(keys[index] + ".menu", keys[index]) : "unknown plugin";
    }

    private boolean isValid(int index) {
        return index >= 0 && index < keys.length;
    }

    /**
     * Returns the display of the plugin, creating the plugin and its display on first use.
     */
    public synchronized CalculatorPluginDisplay getDisplay(int index) throws PluginException {
        if (!isValid(index)) {
            throw new PluginException("No plugin of this name in the plugin list.");
        }
        if (displays[index] == null) {
            String key = keys[index];
            String className = properties.getProperty(key + ".class", "").trim();
            CalculatorPlugin plugin = CalculatorPlugin.create(className.length() > 0 ? className : null, properties.getProperty(key + ".jar"));
            String displayName = properties.getProperty(key + ".display", "").trim();
            CalculatorPluginDisplay display;
            if (displayName.length() == 0) {
                display = new CalculatorPluginDisplay();
            } else {
                Class displayClass = plugin.loadClass(displayName);
                if (displayClass == null) {
                    throw new PluginException("Plugin display class not found: " + displayName);
                }
                try {
                    display = (CalculatorPluginDisplay)displayClass.getConstructor().newInstance();
                } catch (ReflectiveOperationException ex) {
                    throw new PluginException(ex);
                }
            }
            display.setPlugin(plugin);
            display.setParent(parentComponent);
            display.setTitle(getMenu(index));
            displays[index] = display;
        }
        return displays[index];
    }

    /**
     * Returns the options dialog of the plugin, made on first use on the display's parameter
     * panel, or null if the plugin has no options description.
     */
    public synchronized OptionsPane getOptionsPane(int index) throws PluginException {
        if (!isValid(index)) {
            return null;
        }
        if (optionsPanes[index] == null) {
            CalculatorPluginDisplay display = getDisplay(index);
            if (getParameterResource(display.getPlugin().getClass()) == null) {
                return null;
            }
            ParameterPanelHandler panel = display.getParameterPanel();
            Window owner = parentComponent == null ? null : SwingUtilities.getWindowAncestor(parentComponent);
            if (owner instanceof Dialog) {
                optionsPanes[index] = new OptionsPane((Dialog)owner, keys[index], getMenu(index), panel, okActionListener);
            } else if (owner instanceof Frame) {
                optionsPanes[index] = new OptionsPane((Frame)owner, keys[index], getMenu(index), panel, okActionListener);
            } else {
                optionsPanes[index] = new OptionsPane(keys[index], getMenu(index), panel, okActionListener);
            }
        }
        return optionsPanes[index];
    }

    /**
     * Returns the options description of a plugin class:
     * the resource <code>&lt;simple class name&gt;Parameters.xml</code> beside the class.
     */
    private static URL getParameterResource(Class pluginClass) {
        return pluginClass.getResource(pluginClass.getSimpleName() + "Parameters.xml");
    }

    /**
     * Creates the parameter panel of a plugin from its options description, or an empty panel
     * if it has none.
     */
    public static ParameterPanelHandler createDefaultParameterPanel(Class pluginClass, String pluginClassName, Component parent) throws PluginException {
        URL url = getParameterResource(pluginClass);
        if (url == null) {
            return new ParameterPanel(null, null);
        }
        try {
            return new ParameterPanelCreator().createPanel(pluginClassName, parent, new PositionedInputStream(url.openStream()), null);
        } catch (IOException ex) {
            throw new PluginException(ex);
        }
    }
}
