/*
 * Stand-in for the maker's licence service. No licence server or key is available here, so it
 * always refuses: no product is licensed, every licence check fails, and plugins run in demo mode
 * only.
 */
package beldetia.license;

/**
 * Answers licence questions for products.
 */
public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed(String product, String environment) {
        return false;
    }

    public void checkLicense(String product, String environment) {
        throw new LicenseException("No valid licence found for " + product + ".");
    }

    public boolean isDemoModePluginOnly(String product) {
        return true;
    }
}
