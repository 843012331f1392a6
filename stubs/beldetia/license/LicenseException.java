/*
 * Stand-in for the maker's licence service: the error of a missing licence.
 */
package beldetia.license;

/**
 * Thrown when a product is used without a licence.
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
