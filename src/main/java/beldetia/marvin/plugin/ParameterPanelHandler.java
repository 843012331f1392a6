package beldetia.marvin.plugin;

import java.awt.Component;
import java.util.Properties;

/**
 * Handles the parameter panel of a calculator plugin: the component that the user edits, and
 * the collecting, saving, reloading, restoring and verifying of its values.
 */
public interface ParameterPanelHandler {

    /**
     * Get the component responsible for the user interaction.
     */
    Component getComponent();

    /**
     * Collect the parameters set by the user.
     */
    void getParameters(Properties prop);

    /**
     * Collect the stored parameters, enabled or not.
     */
    void getStoredParameters(Properties prop);

    /**
     * Store the selected parameters for later use.
     */
    void saveParameters();

    /**
     * Get back the stored parameters.
     */
    void reloadParameters();

    /**
     * Restore the default parameter values.
     */
    void restoreDefaultParameters();

    /**
     * Verify the selected parameters.
     * @return true if the parameters are valid
     */
    boolean verifyParameters();

    /**
     * @return true if the OK action may be started
     */
    boolean isOkActionEnabled();
}
