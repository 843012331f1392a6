/*
 * Stand-in for the browser launcher library: opens a URL through java.awt.Desktop.
 */
package beldetia.edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens URLs in the system's browser.
 */
public class BrowserLauncher {

    public static void openURL(String url) throws IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No browser available to open " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
    }
}
