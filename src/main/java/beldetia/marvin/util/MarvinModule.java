package beldetia.marvin.util;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.PluginException;

/**
 * A module loaded by its short name, such as "view.swing.MolsView", which names the class
 * beldetia.marvin.view.swing.modules.MolsView: the last part of the name is looked up in the
 * <code>modules</code> subpackage. Modules such as charts answer requests through modfunc.
 */
public abstract class MarvinModule {

    /**
     * Answers a request; the first element of args names it, the others are its arguments.
     */
    public abstract Object modfunc(Object[] args);

    /**
     * Loads a module with its no-argument constructor.
     * @param name the short name of the module
     * @param panel the panel that hosts the module; modules get what they need of it through
     * their own callbacks
     */
    public static Object load(String name, MolPanel panel) throws PluginException {
        return load(name, new Class[0], new Object[0], panel);
    }

    /**
     * Loads a module with the constructor that takes the given argument types.
     */
    public static Object load(String name, Class[] argTypes, Object[] args, MolPanel panel) throws PluginException {
        int dot = name.lastIndexOf('.');
        String className = "beldetia.marvin." + name.substring(0, dot + 1) + "modules" + name.substring(dot);
        try {
            return Class.forName(className).getConstructor(argTypes).newInstance(args);
        } catch (ReflectiveOperationException ex) {
            throw new PluginException(ex);
        }
    }
}
