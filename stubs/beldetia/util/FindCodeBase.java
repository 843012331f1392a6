/*
 * Stand-in for the maker's utility library: finds where the classes were loaded from. Own code,
 * written from its callers.
 */
package beldetia.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

/**
 * Finds the code base: the directory that holds the classes or their JAR.
 */
public class FindCodeBase {

    /**
     * Returns the code base directory, a URL text for a remote code base, or null if unknown.
     */
    public static String getCodeBaseDir() {
        CodeSource source = FindCodeBase.class.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        URL location = source.getLocation();
        if (!"file".equals(location.getProtocol())) {
            return location.toString();
        }
        try {
            File file = new File(location.toURI());
            return (file.isDirectory() ? file : file.getParentFile()).getPath();
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    /**
     * Tells whether the code base text is a URL rather than a local directory.
     */
    public static boolean isURL(String codeBase) {
        return codeBase.indexOf("://") > 0;
    }
}
