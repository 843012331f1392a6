/*
 * Stand-in for the maker's licence service: the interface of licensed products.
 */
package beldetia.license;

/**
 * A product whose use needs a licence.
 */
public interface Licensable {

    boolean isLicensed();

    void setLicenseEnvironment(String environment);

    String getProductName();
}
